/*
 * The strategy Vast.pickCompanion uses to choose one companion from those it gathers.
 */
package com.privito.sdk.vast.domain;

import java.util.Collection;

public interface CompanionPicker {
    Companion pick(Collection<Companion> companions);
}
