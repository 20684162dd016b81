/*
 * Plain holder for one task category: an id, several names and a localisation key, plus the list
 * of its tasks. The setters only assign, so fields can be filled either way.
 */
package com.dratavel.truthordare.Objects;

import java.util.ArrayList;

/**
 * Plain data holder with public fields. tasksArray starts empty, the strings start null.
 */
public class CategoryObject
{
    public int categoryId;
    public String categoryName;
    public String categoryDisplayName;
    public String categoryShortDisplayName;
    public String localKey;
    /**
     * getTasksArray returns this same list, so adding to what it returns adds tasks to the
     * category.
     */
    public ArrayList<TaskObject> tasksArray = new ArrayList<TaskObject>();

    /**
     * No getter matches this setter; the id is read from the public field.
     */
    public void setCategoryId(int categoryId)
    {
        this.categoryId = categoryId;
    }

    public void setCategoryName(String categoryName)
    {
        this.categoryName = categoryName;
    }

    public void setCategoryDisplayName(String categoryDisplayName)
    {
        this.categoryDisplayName = categoryDisplayName;
    }

    public void setCategoryShortDisplayName(String categoryShortDisplayName)
    {
        this.categoryShortDisplayName = categoryShortDisplayName;
    }

    public void setLocalKey(String localKey)
    {
        this.localKey = localKey;
    }

    /**
     * Never null unless a caller assigns null to the public field.
     */
    public ArrayList<TaskObject> getTasksArray()
    {
        return tasksArray;
    }
}
