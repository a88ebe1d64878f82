package com.beldevex.dbo;

/**
 * An object the database must hold (table, file, upgrade step), brought up to date by its
 * actualizer.
 */
public interface IDBObject {
	/** Key under which its version is kept. */
	Object getKey();

	/** DBOActualizer class that actualizes it. */
	Class getActualizerClass();

	/** Objects that must be actualized before this one. */
	IDBObject[] getDependiencies();

	/** Objects this one brings along, actualized with it. */
	IDBObject[] synthDBObjects();
}
