/*
 * Declares a builder for iterating a file's parents: the option methods return a builder so calls
 * chain, and build yields the iterable of FileInfo.
 */
package com.beldevex.server.srvapi.filesystem;

public interface IParentsIteratorBuilder {

    Iterable<IFileApi.FileInfo> build();

    IParentsIteratorBuilder includeFirstNode();

    IParentsIteratorBuilder stopOnRoot();

    IParentsIteratorBuilder setParentGetter(IParentsIteratorParentGetter parentGetter);

}
