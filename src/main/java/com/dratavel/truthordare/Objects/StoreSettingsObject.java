/*
 * Holds store and monetisation settings as a plain mutable bean. Every field is public and has a
 * getter and setter that only read or assign it, with no validation and no derived values. Most
 * fields start at a fixed default, so a fresh instance can be used before anything fills it in.
 * The two lists start empty and hold ProductObject and RewardObject entries.
 */
package com.dratavel.truthordare.Objects;

import java.util.ArrayList;

public class StoreSettingsObject
{
    /**
     * Starts as an empty string rather than null, so string calls on an instance that was never
     * filled in do not throw.
     */
    public String storeVersion = "";
    /**
     * Both starting credit amounts are 0 until they are set.
     */
    public int initialCreditsFree = 0;
    public int initialCreditsPro = 0;
    /**
     * The default cycle is 60 seconds. The setter accepts any int, so zero or a negative value is
     * stored exactly as given.
     */
    public int timeBonusCycleInSeconds = 60;
    /**
     * Both ad network types are bare int codes with defaults of 1 and 0. This class does not say
     * what each value means.
     */
    public int primaryShopAdNetworkType = 1;
    public int primaryInterstitialAdNetworkType = 0;
    /**
     * The default bonus amounts are 300 and 50. Like the other ints, they are not range-checked.
     */
    public int dailyBonusFirstDayAmmount = 300;
    public int dailyBonusFriendInviteAmmount = 50;
    /**
     * These are feature switches. All of them start false except shouldShowMoreAppsButton, which
     * starts true.
     */
    public boolean shouldShowNoReviewMessage = false;
    public boolean shouldShowMoreAppsButton = true;
    public boolean shouldPostMediaToUserWall = false;
    public boolean shouldShowDailyBonus = false;
    public boolean shouldShowGallery = false;
    /**
     * The three counters default to 3. freeGameWaitTime defaults to 20, and no unit is stated
     * here.
     */
    public int numberOfTasksPerAd = 3;
    public int numberOfTasksAllowedToCreate = 3;
    public int maxNumberOfFreeGames = 3;
    public int freeGameWaitTime = 20;

    /**
     * facebookShareText defaults to an empty string. The two upgrade texts below have no
     * initializer, so they stay null until they are set.
     */
    public String facebookShareText = "";
    public String buyUpgradeDescriptionText;
    public String buyUpgradeButtonText;

    /**
     * Both lists are created up front, so callers can add entries without a null check. A setter
     * call can still replace either list with another list or with null.
     */
    public ArrayList<ProductObject> productsArray = new ArrayList<ProductObject>();
    public ArrayList<RewardObject> rewardsArray = new ArrayList<RewardObject>();

    public int getFreeGameWaitTime() {
        return freeGameWaitTime;
    }

    public void setFreeGameWaitTime(int freeGameWaitTime) {
        this.freeGameWaitTime = freeGameWaitTime;
    }

    public int getMaxNumberOfFreeGames() {
        return maxNumberOfFreeGames;
    }

    public void setMaxNumberOfFreeGames(int maxNumberOfFreeGames) {
        this.maxNumberOfFreeGames = maxNumberOfFreeGames;
    }

    public int getNumberOfTasksAllowedToCreate() {
        return numberOfTasksAllowedToCreate;
    }

    public void setNumberOfTasksAllowedToCreate(int numberOfTasksAllowedToCreate) {
        this.numberOfTasksAllowedToCreate = numberOfTasksAllowedToCreate;
    }

    public String getStoreVersion() {
        return storeVersion;
    }

    public void setStoreVersion(String storeVersion) {
        this.storeVersion = storeVersion;
    }

    public int getInitialCreditsFree() {
        return initialCreditsFree;
    }

    public void setInitialCreditsFree(int initialCreditsFree) {
        this.initialCreditsFree = initialCreditsFree;
    }

    public int getInitialCreditsPro() {
        return initialCreditsPro;
    }

    public void setInitialCreditsPro(int initialCreditsPro) {
        this.initialCreditsPro = initialCreditsPro;
    }

    public int getTimeBonusCycleInSeconds() {
        return timeBonusCycleInSeconds;
    }

    public void setTimeBonusCycleInSeconds(int timeBonusCycleInSeconds) {
        this.timeBonusCycleInSeconds = timeBonusCycleInSeconds;
    }

    public int getPrimaryShopAdNetworkType() {
        return primaryShopAdNetworkType;
    }

    public void setPrimaryShopAdNetworkType(int primaryShopAdNetworkType) {
        this.primaryShopAdNetworkType = primaryShopAdNetworkType;
    }

    public int getPrimaryInterstitialAdNetworkType() {
        return primaryInterstitialAdNetworkType;
    }

    public void setPrimaryInterstitialAdNetworkType(int primaryInterstitialAdNetworkType) {
        this.primaryInterstitialAdNetworkType = primaryInterstitialAdNetworkType;
    }

    public int getDailyBonusFirstDayAmmount() {
        return dailyBonusFirstDayAmmount;
    }

    public void setDailyBonusFirstDayAmmount(int dailyBonusFirstDayAmmount) {
        this.dailyBonusFirstDayAmmount = dailyBonusFirstDayAmmount;
    }

    public int getDailyBonusFriendInviteAmmount() {
        return dailyBonusFriendInviteAmmount;
    }

    public void setDailyBonusFriendInviteAmmount(int dailyBonusFriendInviteAmmount) {
        this.dailyBonusFriendInviteAmmount = dailyBonusFriendInviteAmmount;
    }

    public boolean isShouldShowNoReviewMessage() {
        return shouldShowNoReviewMessage;
    }

    public void setShouldShowNoReviewMessage(boolean shouldShowNoReviewMessage) {
        this.shouldShowNoReviewMessage = shouldShowNoReviewMessage;
    }

    public boolean isShouldShowMoreAppsButton() {
        return shouldShowMoreAppsButton;
    }

    public void setShouldShowMoreAppsButton(boolean shouldShowMoreAppsButton) {
        this.shouldShowMoreAppsButton = shouldShowMoreAppsButton;
    }

    public boolean isShouldPostMediaToUserWall() {
        return shouldPostMediaToUserWall;
    }

    public void setShouldPostMediaToUserWall(boolean shouldPostMediaToUserWall) {
        this.shouldPostMediaToUserWall = shouldPostMediaToUserWall;
    }

    public boolean isShouldShowDailyBonus() {
        return shouldShowDailyBonus;
    }

    public void setShouldShowDailyBonus(boolean shouldShowDailyBonus) {
        this.shouldShowDailyBonus = shouldShowDailyBonus;
    }

    /**
     * Returns the live list, not a copy, so anything added or removed through the result changes
     * this object.
     */
    public ArrayList<ProductObject> getProductsArray() {
        return productsArray;
    }

    /**
     * Swaps in the given list reference as it is. The old contents are neither merged nor copied.
     */
    public void setProductsArray(ArrayList<ProductObject> productsArray) {
        this.productsArray = productsArray;
    }

    public ArrayList<RewardObject> getRewardsArray() {
        return rewardsArray;
    }

    public void setRewardsArray(ArrayList<RewardObject> rewardsArray) {
        this.rewardsArray = rewardsArray;
    }

    public String getFacebookShareText() {
        return facebookShareText;
    }

    public void setFacebookShareText(String facebookShareText) {
        this.facebookShareText = facebookShareText;
    }

    public String getBuyUpgradeDescriptionText() {
        return buyUpgradeDescriptionText;
    }

    public void setBuyUpgradeDescriptionText(String buyUpgradeDescriptionText) {
        this.buyUpgradeDescriptionText = buyUpgradeDescriptionText;
    }

    public String getBuyUpgradeButtonText() {
        return buyUpgradeButtonText;
    }

    public void setBuyUpgradeButtonText(String buyUpgradeButtonText) {
        this.buyUpgradeButtonText = buyUpgradeButtonText;
    }

    public boolean isShouldShowGallery() {
        return shouldShowGallery;
    }

    public void setShouldShowGallery(boolean shouldShowGallery) {
        this.shouldShowGallery = shouldShowGallery;
    }

    public int getNumberOfTasksPerAd() {
        return numberOfTasksPerAd;
    }

    public void setNumberOfTasksPerAd(int numberOfTasksPerAd) {
        this.numberOfTasksPerAd = numberOfTasksPerAd;
    }
}
