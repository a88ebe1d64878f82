/*
 * Field type that, beyond IField, exposes the id of a file type.
 */
package com.beldevex.server.srvapi.filesystem.fields;

public interface IFileTypeRef extends IField{
	long getFileTypeId();
}
