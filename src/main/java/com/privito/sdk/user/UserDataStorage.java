/*
 * Keeps one process-wide UserData, created eagerly, and logs the whole object after each change
 * made through these setters.
 */
package com.privito.sdk.user;

import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.Gender;

import java.util.Collection;
import java.util.Date;

public class UserDataStorage {

    private final static UserDataStorage instance = new UserDataStorage();
    private final UserData userData;

    private UserDataStorage() {
        userData = new UserData();
    }

    private void logUpdate() {
        Logger.debug("User data updated. " + userData);
    }

    public static UserDataStorage getInstance() {
        return instance;
    }

    /**
     * Returns the live shared instance; changes made directly on it skip the update log.
     */
    public UserData getUserData() {
        return userData;
    }

    /**
     * Validation happens in UserData, so a rejected birthday clears the stored one and is still
     * followed by the log line.
     */
    public void setUserBirthday(Date birthday) {
        userData.setBirthday(birthday);
        logUpdate();
    }

    public void setUserGender(Gender gender) {
        userData.setGender(gender);
        logUpdate();
    }

    public void setUserInterests(Collection<String> interests) {
        userData.setInterests(interests);
        logUpdate();
    }
}
