/*
 * Keeps a static in-memory cache of note groups and note bodies, mirrored to files under
 * Platform.mFilePath + "/note". mNoteClass maps each group id to its name and is written in full
 * to class.data. Each group has an index file <id>.data listing note names as "name;" entries.
 * Each body is stored under a key made of the group id followed directly by the note name, and in
 * a file of that name: group 12 with note "a" gives key "12a" and file "12a.data".
 */
package com.cloud.note;

import com.rensabex.Platform;
import com.rensabex.PublicObject;
import com.rensabex.UtilityTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class CloudNoteManager {
	/**
	 * Maps group id to group name. New ids come from getNoteClassID, in the range 0–999.
	 */
	public static HashMap<Integer,String> mNoteClass = new HashMap<Integer,String>();
	/**
	 * Holds body text, keyed by the group id string concatenated with the note name.
	 */
	public static HashMap<String,String> mBookItems = new HashMap<String,String>();
	/**
	 * Holds the note list for each group id.
	 */
	public static HashMap<Integer,List<CloudNotesTreeAdapter.BookItem>> mNoteItems = new HashMap<Integer,List<CloudNotesTreeAdapter.BookItem>>();
	
	public static void addNoteClasses(ArrayList<PublicObject.NoteClass> classes)
	{
		for(int i=0;i<classes.size();i++)
		{
			mNoteClass.put( classes.get(i).wNoteID, classes.get(i).sNoteName );
		}
		// Existing ids are overwritten, others are kept, and then the whole map is rewritten.
		writeNoteClasses();
	}
	
	public static void writeNoteClasses()
	{
		// The output always starts with "0:;", followed by one "id:name;" per group; {3:"Work"}
		// gives "0:;3:Work;". The group order follows HashMap iteration.
		String class_info = "0:;";
		for (Map.Entry entry : mNoteClass.entrySet()) {
			class_info += entry.getKey() + ":" + entry.getValue() +";";
		}
		
		String path = Platform.mFilePath + "/note";
		UtilityTools.createPath(path);
		UtilityTools.writeFile(path+"/class.data", class_info);
	}
	
	/**
	 * Changes memory only; class.data changes on the next writeNoteClasses call.
	 */
	public static void addNoteClass(int id,String value)
	{
		mNoteClass.put(id, value);
	}
	
	public static void mdfNoteClass(int id,String value)
	{
		mNoteClass.put(id, value);
	}
	
	/**
	 * Works on memory only: no group, index or body file is deleted here.
	 */
	public static void delNoteClass(int id)
	{
		if(mNoteClass.containsKey(id))
			mNoteClass.remove(id);
		if(mNoteItems.containsKey(id))
		{
			List<CloudNotesTreeAdapter.BookItem> items = mNoteItems.get(id);
			String name_key;
			// Removing from the front until the list is empty also empties the same list object
			// passed to addNoteItems.
			while(!items.isEmpty())
			{
				name_key = Integer.toString(id) + items.get(0).mName;
				mBookItems.remove(name_key);
				items.remove(0);
			}
			mNoteItems.remove(id);
		}
	}
	
	/**
	 * Draws random ids in 0–999 until one is not yet in mNoteClass. The loop has no exit other
	 * than finding a free id.
	 */
	public static int getNoteClassID()
	{
		int wNoteID;
		Random rd = new Random();
		while(true)
		{
			wNoteID = rd.nextInt(1000);
			if(!mNoteClass.containsKey(wNoteID))
				break;
		}
		return wNoteID;
	}
	
	
	/**
	 * Replaces the group's list. With bSave, the index is rewritten from the names, so a and b
	 * give "a;b;". Body files are not written.
	 */
	public static void addNoteItems(int id,ArrayList<CloudNotesTreeAdapter.BookItem> items,boolean bSave)
	{
		mNoteItems.put(id, items);
		if(!bSave)
			return;
		
		String path = Platform.mFilePath + "/note";
		String filename = path+"/"+id+".data";
		String table = new String();
		for(int i=0;i<items.size();i++)
			table += items.get(i).mName + ";";
		UtilityTools.writeFile(filename, table);
	}
	
	public static ArrayList<CloudNotesTreeAdapter.BookItem> getNoteItems(int id)
	{
		// Returns null for an unknown id.
		return (ArrayList<CloudNotesTreeAdapter.BookItem>)mNoteItems.get(id);
	}
	
	/**
	 * Always caches the body. With bSave, it also appends the name to the index if absent and
	 * writes the body file.
	 */
	public static void addBookItem(int id,String name,String value,boolean bSave)
	{
		String key = Integer.toString(id) + name;
		mBookItems.put(key, value);
		if(!bSave)
			return;
	
		String path = Platform.mFilePath + "/note";
		String file = path+"/"+id+".data";
		String text = UtilityTools.readFile(file);		
		// The index is "a;b;", so a listed name is found as a whole entry.
		if(!(";" + text).contains(";" + name + ";"))
			text+=name+";";
		UtilityTools.writeFile(file, text);
		path = Platform.mFilePath + "/note";
		UtilityTools.writeFile(path+"/"+key+".data", value);
	}
	
	public static void mdfBookItem(int class_id,String name,String title,String message)
	{
		//1.先得到原数据到内存
		//2.修改.data文件
		//3.删除原文件
		//4.创建新文件
		String name_key = Integer.toString(class_id) + name;
		// A note that is not cached returns before any file is touched.
		if(mBookItems.containsKey(name_key) == false)
			return;
		
		// An empty title keeps the name and an empty message keeps the body. With a new title, the
		// body moves to the new key and file, and the stored body is the new message if one was
		// given, else the old body.
		if(title.length()>0)
		{
			String body = mBookItems.get(name_key);
			mBookItems.remove(name_key);
			
			String path = Platform.mFilePath + "/note";
			String filename = path+"/"+class_id+".data";
			String text = UtilityTools.readFile(filename);
			// Only the old name's own entry in the index is replaced.
			text = (";" + text).replace(";" + name + ";", ";" + title + ";").substring(1);
			UtilityTools.writeFile(filename, text);
			
			path = Platform.mFilePath + "/note";
			UtilityTools.deleteFile(path+"/"+name_key+".data");
			
			String new_name = Integer.toString(class_id) + title;
			if(message.length()>0)
				mBookItems.put(new_name, message);
			else
				mBookItems.put(new_name, body);
			
			path = Platform.mFilePath + "/note";
			if(message.length()>0)
				UtilityTools.writeFile(path+"/"+new_name+".data", message);
			else
				UtilityTools.writeFile(path+"/"+new_name+".data", body);
		}
		else if(message.length()>0)
		{
			mBookItems.put(name_key, message);
			String path = Platform.mFilePath + "/note";
			UtilityTools.writeFile(path+"/"+name_key+".data", message);
		}
	}
	
	/**
	 * Unlike mdfBookItem, this updates the index and deletes the body file even when the note is
	 * not cached.
	 */
	public static void delBookItem(int class_id,String name)
	{
		String name_key = Integer.toString(class_id) + name;
		if(mBookItems.containsKey(name_key))
		{
			mBookItems.remove(name_key);
		}

		String path = Platform.mFilePath + "/note";
		String file = path+"/"+class_id+".data";
		String text = UtilityTools.readFile(file);
		
		// Removes the name's own "name;" entry from the index.
		text = (";" + text).replace(";" + name + ";", ";").substring(1);
		UtilityTools.writeFile(file, text);
		
		path = Platform.mFilePath + "/note";
		UtilityTools.deleteFile(path+"/"+name_key+".data");
	}

	public static String getBookItem(int id,String name)
	{
		String key = Integer.toString(id) + name;
		return mBookItems.get(key);
	}
}
