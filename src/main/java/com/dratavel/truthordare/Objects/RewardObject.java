/*
 * Holds one reward entry as a plain mutable bean. It has integer ids and an amount, an action
 * name, and four boolean flags. Every getter and setter reads or assigns its public field
 * directly, with no validation or derived state. The boolean setters use an setIsX name, while
 * their getters are named isX.
 */
package com.dratavel.truthordare.Objects;

public class RewardObject
{
    public int rewardId;
    public int rewardType;

    /**
     * actionName stays null until it is set, because no initializer is given.
     */
    public String actionName;
    public int reward;
    /**
     * All four flags start false, and the int fields start at 0, until a setter or a direct field
     * write changes them.
     */
    public boolean isInApp;
    public boolean isConsumable;
    public boolean isActive;
    public boolean isHidden;

    public int getRewardId() {
        return rewardId;
    }

    public void setRewardId(int rewardId) {
        this.rewardId = rewardId;
    }

    public int getRewardType() {
        return rewardType;
    }

    public void setRewardType(int rewardType) {
        this.rewardType = rewardType;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public int getReward() {
        return reward;
    }

    public void setReward(int reward) {
        this.reward = reward;
    }

    public boolean isInApp() {
        return isInApp;
    }

    public void setIsInApp(boolean inApp) {
        isInApp = inApp;
    }

    public boolean isConsumable() {
        return isConsumable;
    }

    public void setIsConsumable(boolean consumable) {
        isConsumable = consumable;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setIsActive(boolean active) {
        isActive = active;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public void setIsHidden(boolean hidden) {
        isHidden = hidden;
    }
}
