/*
 * Carries one task's text, sound file name, key and user-made flag as a plain mutable bean. Its
 * getters and setters only read or assign the public fields, with no checks.
 */
package com.dratavel.truthordare.Objects;

public class TaskObject
{
    public String localKey;
    public String taskDescription;
    public String soundFileName;
    /**
     * This starts false until setIsUserMade or a direct write changes it.
     */
    public boolean isUserMade;

    public String getLocalKey()
    {
        return localKey;
    }

    public void setLocalKey(String localKey)
    {
        this.localKey = localKey;
    }

    public String getTaskDescription()
    {
        return taskDescription;
    }

    public void setTaskDescription(String taskDescription)
    {
        this.taskDescription = taskDescription;
    }

    public String getSoundFileName()
    {
        return soundFileName;
    }

    public void setSoundFileName(String soundFileName)
    {
        this.soundFileName = soundFileName;
    }

    public boolean isUserMade()
    {
        return isUserMade;
    }

    public void setIsUserMade(boolean isUserMade)
    {
        this.isUserMade = isUserMade;
    }
}
