/*
 * Abstract BaseAdapter base whose subclasses receive their rows as a Vector of Item through
 * setItems and store them themselves.
 */
package com.valrivex;

import android.widget.BaseAdapter;

import java.util.Vector;

import org.json.JSONObject;

public abstract class BaseItemAdapter extends BaseAdapter {

  public class Item {

    public Item(final int id, final JSONObject obj) {
      ItemType type = ItemType.show;
    }
  }


  enum ItemType {
    padding_delete, show
  }

  public abstract void setItems(Vector<Item> items);
}
