package com.privito.sdk.user;

import com.privito.sdk.mediation.Gender;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

public interface UserDataInterface {
    /**
     * Gets the birthday value.
     *
     * @return user's birthday
     */
    Date getBirthday();

    /**
     * Returns the user's gender.
     *
     * @return user's gender
     */
    Gender getGender();

    /**
     * Returns the user's interests.
     *
     * @return a set of user's interests
     */
    Set<String> getInterests();

    /**
     * Shows whether object has user's birthday.
     *
     * @return true if contains otherwise false
     */
    boolean hasBirthday();

    /**
     * Shows whether object has user's gender.
     *
     * @return true if contains otherwise false
     */
    boolean hasGender();

    /**
     * Shows whether object has user's interests.
     *
     * @return true if contains otherwise false
     */
    boolean hasInterests();

    /**
     * Shows whether object is empty.
     *
     * @return true if empty otherwise false
     */
    boolean isEmpty();

    /**
     * Sets the birthday value.
     * Birthday value should lie in the past.
     *
     * @param birthday user's birthday
     */
    void setBirthday(Date birthday);

    /**
     * Sets the gender value.
     *
     * @param gender user's gender
     */
    void setGender(Gender gender);

    /**
     * Sets the user's interests.
     *
     * @param interests user's interests
     */
    void setInterests(Collection<String> interests);
}
