/*
 * Wraps another Cursor and forwards calls to it, but makes closing, moving and size queries
 * tolerant of an already closed cursor. close, deactivate, requery, the move methods, getCount,
 * getColumnCount and getColumnNames check isClosed first. On a closed cursor they skip the call or
 * return false, 0 or an empty array. close and requery also drop any exception. Value getters,
 * observer registration and notification calls pass straight through, so they behave as the
 * wrapped cursor does when it is closed.
 */
package com.obmetra.androidutils;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import java.lang.reflect.Method;

public class CursorNoErrorOnClosed implements Cursor {
	/**
	 * Set only by the constructor. If it is null, every method except close and requery throws
	 * NullPointerException; those two catch it.
	 */
	Cursor _realCursor;
	public CursorNoErrorOnClosed(Cursor realCursor) {
		_realCursor = realCursor;
	}
	@Override
	public void close() {
		// The isClosed check makes a second close a no-op, and any exception from the wrapped
		// cursor is dropped.
		try {
			if (!_realCursor.isClosed()) _realCursor.close();
		} catch (Exception e) {}
	}

	@Override
	public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
		_realCursor.copyStringToBuffer(columnIndex, buffer);	
	}

	@Override
	public void deactivate() {
		// Deactivating a closed cursor is skipped silently.
		if (!_realCursor.isClosed()) _realCursor.deactivate();
	}

	@Override
	public byte[] getBlob(int columnIndex) {
		return _realCursor.getBlob(columnIndex);
	}

	@Override
	public int getColumnCount() {
		// Reports no columns once closed instead of asking the wrapped cursor.
		return (!_realCursor.isClosed())? _realCursor.getColumnCount() : 0;
	}

	@Override
	public int getColumnIndex(String columnName) {
		return _realCursor.getColumnIndex(columnName);
	}

	@Override
	public int getColumnIndexOrThrow(String columnName)
			throws IllegalArgumentException {
		return _realCursor.getColumnIndexOrThrow(columnName);
	}

	@Override
	public String getColumnName(int columnIndex) {
		return _realCursor.getColumnName(columnIndex);
	}

	@Override
	public String[] getColumnNames() {
		// A fresh empty array on a closed cursor, so callers can iterate without a null check.
		return (!_realCursor.isClosed()) ? _realCursor.getColumnNames() : new String[] {};
	}

	@Override
	public int getCount() {
		// A closed cursor counts as empty, so loops bounded by getCount run zero times.
		return (!_realCursor.isClosed()) ? _realCursor.getCount() : 0;
	}

	@Override
	public double getDouble(int columnIndex) {
		return _realCursor.getDouble(columnIndex);
	}

	@Override
	public Bundle getExtras() {
		return _realCursor.getExtras();
	}

	@Override
	public float getFloat(int columnIndex) {
		return _realCursor.getFloat(columnIndex);
	}

	@Override
	public int getInt(int columnIndex) {
		return _realCursor.getInt(columnIndex);
	}

	@Override
	public long getLong(int columnIndex) {
		return _realCursor.getLong(columnIndex);
	}

	@Override
	public int getPosition() {
		return _realCursor.getPosition();
	}

	@Override
	public short getShort(int columnIndex) {
		return _realCursor.getShort(columnIndex);
	}

	@Override
	public String getString(int columnIndex) {
		return _realCursor.getString(columnIndex);
	}

	@Override
	public int getType(int columnIndex) {
		// Takes the wrapped cursor's answer first. If g_methodGetType is set, that method is
		// invoked reflectively on this wrapper with the column index, and its Integer result
		// replaces the answer. Any failure in that step keeps the first value.
		int output = _realCursor.getType(columnIndex);
		try {
			g_bGetType = false;
			if (g_methodGetType != null) {
				output = (Integer)g_methodGetType.invoke(this, columnIndex);
			}
		} catch (Exception e) {};
		return output;
	}
	/**
	 * Static and shared by every instance. The fields are package-visible, so code in this package
	 * can assign g_methodGetType for getType to use.
	 */
	static boolean g_bGetType = false;
	static Method g_methodGetType = null;

	@Override
	public boolean getWantsAllOnMoveCalls() {
		return _realCursor.getWantsAllOnMoveCalls();
	}

	@Override
	public boolean isAfterLast() {
		return _realCursor.isAfterLast();
	}

	@Override
	public boolean isBeforeFirst() {
		return _realCursor.isBeforeFirst();
	}

	@Override
	public boolean isClosed() {
		return _realCursor.isClosed();
	}

	@Override
	public boolean isFirst() {
		return _realCursor.isFirst();
	}

	@Override
	public boolean isLast() {
		return _realCursor.isLast();
	}

	@Override
	public boolean isNull(int columnIndex) {
		return _realCursor.isNull(columnIndex);
	}

	@Override
	public boolean move(int offset) {
		// Each move method returns false on a closed cursor, the same result as a move that does
		// not succeed, so loops such as while (moveToNext()) simply end.
		return (!_realCursor.isClosed()) ? _realCursor.move(offset) : false;
	}

	@Override
	public boolean moveToFirst() {
		return (!_realCursor.isClosed()) ? _realCursor.moveToFirst() : false;
	}

	@Override
	public boolean moveToLast() {
		return (!_realCursor.isClosed()) ? _realCursor.moveToLast() : false;
	}

	@Override
	public boolean moveToNext() {
		return (!_realCursor.isClosed()) ? _realCursor.moveToNext() : false;
	}

	@Override
	public boolean moveToPosition(int position) {
		return (!_realCursor.isClosed()) ? _realCursor.moveToPosition(position) : false;
	}

	@Override
	public boolean moveToPrevious() {
		return (!_realCursor.isClosed()) ? _realCursor.moveToPrevious() : false;
	}

	@Override
	public void registerContentObserver(ContentObserver observer) {
		_realCursor.registerContentObserver(observer);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		_realCursor.registerDataSetObserver(observer);
	}

	@Override
	public boolean requery() {
		// Returns false when the cursor is closed or when the wrapped requery throws.
		try {
			if (!_realCursor.isClosed()) {
				return _realCursor.requery();
			}
		} catch (Exception e) {}
		return false;
		
	}

	@Override
	public Bundle respond(Bundle extras) {
		return _realCursor.respond(extras);		
	}

	@Override
	public void setNotificationUri(ContentResolver cr, Uri uri) {
		_realCursor.setNotificationUri(cr, uri);		
	}

	@Override
	public void unregisterContentObserver(ContentObserver observer) {
		_realCursor.unregisterContentObserver(observer);		
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		_realCursor.unregisterDataSetObserver(observer);		
	}
	@Override
    public Uri getNotificationUri() {
        return _realCursor.getNotificationUri();
    }

	@Override
	public void setExtras(Bundle extras) {
		_realCursor.setExtras(extras);
	}

}
