/*
 * Keeps a Serializable value in its own file under filesDir/autopersist, named by a random UUID,
 * so only the id and the directory path are written with the holder. The value is transient. get
 * reads the file lazily, once. set writes through a temporary file and a rename, and a null value
 * deletes the file. The static deleteAllPersistFiles empties the directory.
 */
package com.solvelin.appsupport.activity.state;

import android.content.Context;

import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.UUID;

/**
 * A value kept in a file of its own (filesDir/autopersist/&lt;id&gt;). Only the id is serialized with the
 * holder, so a big value (e.g. an editor state with its history) does not weigh on the application state.
 */
public class AutoPersistable<T extends Serializable> implements Serializable
{
	private static final long serialVersionUID = -8019227264094262401L;
	private static final String DIR_NAME = "autopersist";

	/**
	 * The id is fixed at construction and is serialized. A deserialized copy therefore reads and
	 * writes the same file as the original.
	 */
	private final String id = UUID.randomUUID().toString();
	private final String persistDir;
	private transient T value;
	private transient boolean loaded;

	public AutoPersistable(Context context)
	{
		persistDir = getPersistDir(context).getAbsolutePath();
	}

	private static File getPersistDir(Context context)
	{
		return new File(context.getFilesDir(), DIR_NAME);
	}

	private File getFile()
	{
		return new File(persistDir, id);
	}

	public synchronized T get()
	{
		if(!loaded)
		{
			// loaded is set before reading. A missing or unreadable file is tried only once, and
			// later calls return null without touching the disk.
			loaded = true;
			File f = getFile();
			if(f.exists())
			{
				try(ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(f))))
				{
					value = (T) in.readObject();
				}
				catch(Throwable e)
				{
					D.e(e);
					A.sendNonFatalException(e);
					value = null;
				}
			}
		}
		return value;
	}

	public synchronized void set(T value)
	{
		// The in-memory value changes before the write. If the write throws, get still returns the
		// new value while the file keeps the old one.
		this.value = value;
		loaded = true;
		File f = getFile();
		if(value == null)
		{
			f.delete();
			return;
		}
		// Only the rename touches the file named id. A write that fails part way deletes the
		// temporary file and leaves the previous content.
		File tmp = new File(persistDir, id + ".tmp");
		try
		{
			tmp.getParentFile().mkdirs();
			try(ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp))))
			{
				out.writeObject(value);
			}
			if(!tmp.renameTo(f))
				throw new IOException("Cannot rename " + tmp + " to " + f);
		}
		catch(IOException e)
		{
			tmp.delete();
			throw new RuntimeException(e);
		}
	}

	public static void deleteAllPersistFiles(Context context)
	{
		// listFiles gives null when the directory does not exist yet, for example before any set.
		File[] files = getPersistDir(context).listFiles();
		if(files != null)
			for(File f : files)
				f.delete();
	}

	@Override
	public String toString()
	{
		return "AutoPersistable{id=" + id + ", loaded=" + loaded + "}";
	}
}
