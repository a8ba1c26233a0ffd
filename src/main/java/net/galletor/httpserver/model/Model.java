package net.galletor.httpserver.model;

import android.database.Cursor;

/**
 * A row model: init reads its fields from the cursor's current row, toJSON writes them as a
 * JavaScript object literal.
 */
public abstract class Model {

	public abstract void init(Cursor c);

	public abstract String toJSON();
}
