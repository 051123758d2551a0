package com.privito.sdk.user;

import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.Gender;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class UserData implements UserDataInterface {

    private Date birthday;
    private Gender gender;
    private Set<String> interests = new HashSet<>();

    public UserData() {
    }

    /**
     * Copies through the setters, so a prototype birthday is checked again against the current
     * time on copy.
     */
    public UserData(UserData prototype) {
        if (prototype.hasBirthday()) {
            setBirthday(prototype.getBirthday());
        }
        if (prototype.hasGender()) {
            setGender(prototype.getGender());
        }
        if (prototype.hasInterests()) {
            setInterests(prototype.getInterests());
        }
    }

    /**
     * Gets the birthday value.
     *
     * @return user's birthday
     */
    @Override
    public Date getBirthday() {
        // Returns a copy, because Date is mutable and callers must not change the stored value.
        return birthday != null ? new Date(birthday.getTime()) : null;
    }

    /**
     * Returns the user's gender.
     *
     * @return user's gender
     */
    @Override
    public Gender getGender() {
        return gender;
    }

    /**
     * Returns the user's interests.
     *
     * @return a set of user's interests
     */
    @Override
    public Set<String> getInterests() {
        // Read-only view of the live set; later setInterests calls show through it.
        return Collections.unmodifiableSet(this.interests);
    }

    @Override
    public boolean hasBirthday() {
        return birthday != null;
    }

    @Override
    public boolean hasGender() {
        return gender != null;
    }

    @Override
    public boolean hasInterests() {
        return !interests.isEmpty();
    }

    /**
     * Shows whether object is empty.
     *
     * @return true if empty otherwise false
     */
    @Override
    public boolean isEmpty() {
        return birthday == null && gender == null && interests.isEmpty();
    }

    /**
     * Sets the birthday value.
     * Birthday value should be at least one day before the current time.
     *
     * @param birthday user's birthday
     */
    @Override
    public void setBirthday(Date birthday) {
        // Cleared first, so a rejected value removes any earlier birthday instead of keeping it.
        this.birthday = null;
        // must lie at least one day (86400000 ms) in the past
        if (birthday != null && birthday.getTime() < new Date().getTime() - 86400000L) {
            this.birthday = new Date(birthday.getTime());
        } else {
            Logger.debug(String.format("Entered the wrong birthday=[%s]. The birthday should be before now.", birthday));
        }
    }

    /**
     * Sets the gender value.
     *
     * @param gender user's gender
     */
    @Override
    public void setGender(Gender gender) {
        this.gender = gender;
    }

    /**
     * Sets the user's interests.
     *
     * @param interests user's interests
     */
    @Override
    public void setInterests(Collection<String> interests) {
        // Replaces rather than merges; null clears the interests. Passing this object's own
        // getInterests view would clear it before copying, leaving it empty.
        this.interests.clear();
        if (interests != null) {
            this.interests.addAll(interests);
        }
    }

    @Override
    public String toString() {
        // The output begins "UserData{, birthday=" because of the leading separator.
        final StringBuilder summary = new StringBuilder("UserData{");

        summary.append(", birthday=").append(birthday);
        summary.append(", gender=").append(gender);
        summary.append(", interests=").append(interests);

        summary.append('}');
        return summary.toString();
    }
}
