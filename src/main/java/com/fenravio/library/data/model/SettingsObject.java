/*
 * Pairs a title with a list of language entries and looks up a description by language code,
 * returning an empty string when there is no list or no match.
 */
package com.fenravio.library.data.model;

import java.util.ArrayList;

public class SettingsObject 
{
	
	private String title;
	private ArrayList<LanguageObject> languageObjects = null;
	
	public SettingsObject() { }
	
	public SettingsObject(String title, ArrayList<LanguageObject> languageObjects) 
	{
		super();
		this.setTitle(title);
		this.setLanguageObjects(languageObjects);
	}
		
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	
	public void setLanguageObjects(ArrayList<LanguageObject> languageObjects) { this.languageObjects = languageObjects; }
		
	public String getDesc(String langcode) 
	{
		// search for description for the langcode here.
		if(languageObjects != null)
		{
			for(LanguageObject lang : languageObjects)
			{
				// The match is exact and case-sensitive, and the first matching entry wins if
				// codes repeat.
				if(lang.getCode().equals(langcode)){
					return lang.getLang();
				}
			}
		}	
		
		return "";
	}
}
