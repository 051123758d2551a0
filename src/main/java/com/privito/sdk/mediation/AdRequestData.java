/*
 * Bundles what an ad request passes to a mediation adapter: the user's birthday and gender, an
 * optional location, a required banner size and a map of server parameters. The nested Builder
 * collects these through chained setters, and build() checks and fills them before calling the
 * private constructor, so that constructor is reached only from build(). UserProfile.from reads
 * birthday and gender out of UserData when build() runs, not when setUserProfile is called.
 */
package com.privito.sdk.mediation;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.user.UserData;

import org.jetbrains.annotations.Contract;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

public class AdRequestData {
    @NonNull
    public final UserProfile userProfile;
    @Nullable
    public final Location location;
    @NonNull
    public final BannerSize bannerSize;
    @NonNull
    public final Map<String, String> serverParameters;

    private AdRequestData(@NonNull UserProfile userProfile, @Nullable Location location,
            @NonNull BannerSize bannerSize, @NonNull Map<String, String> serverParameters) {
        this.userProfile = userProfile;
        this.location = location;
        this.bannerSize = bannerSize;
        this.serverParameters = serverParameters;
    }

    public static final class UserProfile {
        @Nullable
        public final Date birthday;
        @Nullable
        public final Gender gender;

        private UserProfile(@Nullable Date birthday, @Nullable Gender gender) {
            // A new Date is made from the same millisecond value, so changing the caller's Date
            // afterwards does not change this profile.
            this.birthday = birthday == null ? null : new Date(birthday.getTime());
            this.gender = gender;
        }

        public static UserProfile from(@Nullable UserData userData) {
            // With no user data, the profile still exists but both fields are null, so userProfile
            // itself is never null.
            return userData == null ? new UserProfile(null, null) :
                    new UserProfile(userData.getBirthday(), userData.getGender());
        }
    }

    public static class Builder {
        @Nullable
        private UserData userData;
        @Nullable
        private Location location;
        @Nullable
        private BannerSize bannerSize;
        @Nullable
        private Map<String, String> serverParameters;

        @NonNull
        @Contract(value = "_ -> this")
        public Builder setUserProfile(@Nullable UserData userData) {
            this.userData = userData;
            return this;
        }

        @NonNull
        @Contract(value = "_ -> this")
        public Builder setLocation(@Nullable Location location) {
            this.location = location;
            return this;
        }

        @NonNull
        @Contract(value = "_ -> this")
        public Builder setBannerSize(@Nullable BannerSize bannerSize) {
            this.bannerSize = bannerSize;
            return this;
        }

        @NonNull
        @Contract(value = "_ -> this")
        public Builder setServerParameters(@Nullable Map<String, String> serverParameters) {
            this.serverParameters = serverParameters;
            return this;
        }

        @NonNull
        public AdRequestData build() throws InvalidConfigurationException {
            // An unset map becomes an empty map and is stored back into the builder, so later
            // build() calls on the same builder reuse it.
            if (serverParameters == null) {
                serverParameters = Collections.emptyMap();
            }
            // Banner size is the only required value; the exception message names the missing
            // setting.
            if (bannerSize == null) {
                throw new InvalidConfigurationException("BannerSize");
            }
            return new AdRequestData(UserProfile.from(userData), location, bannerSize, serverParameters);
        }
    }
}
