/*
 * Builds a weighted list of notification categories from a JSON config. Each key Category1 to
 * Category12 holds a "name|weight" value: the name picks a category from the locally loaded
 * NotificationSettings, and the weight replaces that category's number. loadCategories then either
 * keeps the five heaviest in random order or keeps every entry in config order. Both paths set
 * totalWeight to the sum of the kept weights. Nothing clears items between calls, so repeated
 * loads accumulate entries.
 */
package com.valrivex.storage;

import android.app.Activity;

import com.valrivex.FeedTab;
import com.valrivex.NotificationSettings;
import com.valrivex.NotificationSettings.Category;
import com.valrivex.AppHelper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import org.json.JSONObject;

public class CategoryPicker {
	public Activity activity;
	public Vector<Category> items = new Vector<Category>();
	public FeedTab source;
	/**
	 * Sum of number over items, refreshed only by shuffleItems and updateTotalWeight; addItem and
	 * keepTopFive leave it stale.
	 */
	public int totalWeight = 0;
	public JSONObject config;
	
	public CategoryPicker(Activity a){
		this.activity = a;
	}

	/**
	 * Picks a uniform random index from the remaining copies and moves that element into items,
	 * giving a random permutation; with three left and Math.random() at 0.5, index 1 is taken.
	 */
	public void shuffleItems(){
		Vector<Category>cats = (Vector<Category>) items.clone();
		items.removeAllElements();
		totalWeight = 0;
		
		while (cats.size()>0){
			int i = (int)(Math.random()*cats.size());
			Category cat = cats.remove(i);
			totalWeight += cat.number;
			items.add(cat);
		}
	}
	/**
	 * For "Sports|3", the split gives ["Sports","3"]. The pipe is escaped because split takes a
	 * regex. A missing key or a value without a pipe gives fewer than two parts and adds nothing.
	 */
	public void addItem(JSONObject config, String catName){
		NotificationSettings ns = AppHelper.loadConfig(activity);
		 String category = config.optString(catName);
		 String[] split = category.split("\\|");
		 if (split.length < 2) return;
		 
		 // select the default category from the local categories
		 Category cat = ns.categories.get(split[0]);
		 if (cat == null) return;
		 
		 // and then override the selected with the config weight
		 cat.number = Integer.parseInt(split[1]);
		 items.add(cat);
	}
	public void loadCategories(JSONObject config, boolean totallyRandom){
		NotificationSettings ns = AppHelper.loadConfig(activity);
		
		// Assume there are 12 categories in config 
		addItem(config, "Category1");
		addItem(config, "Category2");
		addItem(config, "Category3");
		addItem(config, "Category4");
		addItem(config, "Category5");
		addItem(config, "Category6");
		addItem(config, "Category7");
		addItem(config, "Category8");
		addItem(config, "Category9");
		addItem(config, "Category10");
		addItem(config, "Category11");
		addItem(config, "Category12");
		
		if (totallyRandom) {
			keepTopFive();
			shuffleItems();
		} else {
			updateTotalWeight();
		}
	}
	
	public void updateTotalWeight() {
		totalWeight = 0;
		for(int i = 0; i < items.size(); i++)
		{
			Category cat = items.get(i);
			totalWeight += cat.number;
		}
	
	}
	
	public void keepTopFive() {
		Category[] cat = items.toArray(new Category[items.size()]);
		
		// Sorts by descending weight; Arrays.sort on objects is stable, so equal weights keep
		// their config order.
		Arrays.sort(cat, new Comparator<Category>() {
		    public int compare(Category c1, Category c2) {
		    	if(c1.number > c2.number) return -1;
		    	else if(c1.number < c2.number) return 1;
		    	else return 0;
		    }});

		items.removeAllElements();
		
		// With fewer than five items, all of them are kept.
		int end = Math.min(5, cat.length);
		
		for(int i = 0; i < end; i++)
		{
			items.add(cat[i]);
		}
	}
}
