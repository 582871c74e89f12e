/*
 * Keeps the application's directories in one ordered list, which the Simple framework serializes
 * as inline elements. Lookups go by index, by id, by type or by Directory.equals (type plus id),
 * and update uses that last match to replace an entry or append a new one.
 * removeDirectoriesFromDirectoryType removes one server type's directories and then asks
 * ApplicationData to persist the directory store.
 */
package com.ralrolor.eprint.ppl.client.data.directory;

import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class DirectoryList
{
	@ElementList(inline=true)
	private ArrayList<Directory> directories = null;

	public DirectoryList()
	{
		directories = new ArrayList<Directory>();
	}

	public ArrayList<Directory> getDirectories()
	{
		return directories;
	}

	public void setDirectories(ArrayList<Directory> directories)
	{
		this.directories = directories;
	}

	/**
	 * Returns the last ENTERPRISE directory in list order and logs an error when more than one is
	 * found. Returns null when there is none.
	 */
	public Directory getEnterpriseDirectory()
	{
		Directory directory = null;
		Iterator<Directory> it = directories.iterator();
		while(it.hasNext())
		{
			Directory iDirectory = it.next();
			if(iDirectory.getType().equalsIgnoreCase(Directory.TYPE_ENTERPRISE))
			{
				if(directory != null)
				{
					Log.e(Constants.LOG_TAG, "DirectoryList::getEnterpriseDirectory FOUND MORE THEN ONE DIRECTORY");
				}
				directory = iDirectory;
			}
		}
		return directory;
	}

	public void add(Directory directory)
	{
		directories.add(directory);
	}

	public void add(int index, Directory directory)
	{
		directories.add(index, directory);
	}

	public boolean remove(Directory directory)
	{
		boolean wasRemoved = false;
		// Matches by type and id rather than by object identity, so a different instance
		// describing the same directory is removed.
		int index = findElement(directory);
		if (index != -1)
		{
			directories.remove(index);
			wasRemoved = true;
		}
		return wasRemoved;
	}

	public boolean remove(int index)
	{		
		boolean wasRemoved = false;
		if (index < directories.size())
		{
			directories.remove(index);
			wasRemoved = true;
		}
		return wasRemoved;
	}

	public Directory get(int i)
	{
		// Out-of-range indexes, negative ones included, return null instead of throwing.
		if (i < directories.size() && i > -1)
		{
			return directories.get(i);
		}
		return null;

	}

	public Directory get(String id)
	{
		int size = directories.size();
		for (int i = 0; i < size; i++)
		{
			Directory iDirectory = directories.get(i);
			// Id matching ignores case here, while findElement and indexOf compare ids exactly.
			if (iDirectory.getId().equalsIgnoreCase(id))
			{
				return directories.get(i);
			}
		}
		return null;
	}

	public int findElement(Directory directory)
	{
		int index = -1;
		for (int i = 0; i < directories.size(); i++)
		{
			if (directory.equals(directories.get(i)))
			{
				index = i;
				break;
			}
		}
		return index;
	}

	public boolean isEmpty()
	{
		return directories.isEmpty();
	}

	public int size()
	{
		return directories.size();
	}

	public void addAll(DirectoryList directoryList)
	{
		if (directoryList != null)
		{
			for (int i = 0; i < directoryList.size(); i++)
			{
				directories.add(directoryList.get(i));
			}
		}
	}

	public void addAll(Vector<Directory> directories)
	{
		if (directories != null)
		{
			Iterator<Directory> it = directories.iterator();
			while(it.hasNext())
			{
				this.directories.add(it.next());
			}
		}
	}

	public Directory getFromType(String type)
	{
		for (int i = 0; i < directories.size(); i++)
		{
			Directory directory = directories.get(i);
			if (directory.getType().equalsIgnoreCase(type))
			{
				return directories.get(i);
			}
		}
		return null;
	}

	public int indexOf(Directory directory)
	{
		int index = -1;
		for (int i = 0; i < directories.size(); i++)
		{
			if (directory.equals(directories.get(i)))
			{
				index = i;
				break;
			}
		}
		return index;
	}

	public void update(Directory directory)
	{
		// The first entry with the same type and id is replaced in place and keeps its position.
		// Otherwise the directory is appended.
		int index = indexOf(directory);
		if (index >= 0)
		{
			directories.set(index, directory);
		}
		else
		{
			directories.add(directory);
		}
	}

	public void update(ArrayList<Directory> directories)
	{
		if (directories != null && directories.size() > 0)
		{
			for (Directory directory : directories)
			{
				update(directory);
			}
		}
	}

	public void removeDirectoriesFromDirectoryType(String type)
	{
		if (type == null)
		{
			Log.e(Constants.LOG_TAG, "DirectoryList::removeDirectoriesFromDirectoryType type is null");
			return;
		}

		// Matches are gathered first and removed afterwards, because removing from the list inside
		// the for-each loop would throw ConcurrentModificationException.
		ArrayList<Directory> temp = new ArrayList<Directory>();
		for (Directory directory : directories)
		{
			// ENTERPRISE removes ENTERPRISE directories. PPL removes PARTNER directories while PPL
			// directories stay. Any other type removes nothing.
			if (type.equals(Directory.TYPE_ENTERPRISE))
			{
				if (directory.getType().equals(Directory.TYPE_ENTERPRISE))
				{
					temp.add(directory);
				}
			}
			else if (type.equals(Directory.TYPE_PPL))
			{
				if (directory.getType().equals(Directory.TYPE_PARTNER))
				{
					temp.add(directory);
				}
			}
		}

		for (Directory directory : temp)
		{
			remove(directory);
		}
		
		// Persistence runs for every non-null type, even when nothing was removed.
		ApplicationData.getInstance().persist(ApplicationData.PersistenceType.DIRECTORIES);
	}
}
