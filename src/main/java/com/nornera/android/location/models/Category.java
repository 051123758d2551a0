/*
 * Holds a JSON-mapped category with an id and a display name. Equality and hashing use the id
 * alone. The comparator puts the category with id "other" after the rest and orders the others by
 * accent-stripped name.
 */
package com.nornera.android.location.models;

import com.nornera.android.core.serialization.json.JsonableModel;
import com.nornera.android.core.util.Utils;

import java.util.Comparator;

public class Category extends JsonableModel {

    private static final long serialVersionUID = -1858487642117862196L;
    private static final String OTHER_CATEGORY = "other";

    @JsonField(key="id")
    private String id;

    @JsonField(key="name")
    private String name;

    public Category() {
    }

    public Category(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Ids are compared with equals, so getId must be non-null. Names go through Utils.stripAccents
     * and are then compared with String.compareTo, which is case-sensitive.
     */
    public static Comparator<Category> getComparator() {
        return new Comparator<Category>() {
            public int compare(Category category1, Category category2) {
                if (category1.getId().equals(OTHER_CATEGORY)) {
                    return 1;
                } else if (category2.getId().equals(OTHER_CATEGORY)) {
                    return -1;
                }
                return Utils.stripAccents(category1.getName()).compareTo(Utils.stripAccents(category2.getName()));
            }
        };
    }

    /**
     * Only the id is compared; the name is ignored, and two categories with null ids are equal.
     */
    @Override
    public boolean equals(Object object) {
        boolean equal = true;
        if (this == object) {
            return true;
        } else if (object == null) {
            return false;
        } else if (getClass() != object.getClass()) {
            return false;
        } else {
            Category category = (Category) object;
            if (id == null) {
                if (category.id != null) {
                    equal = false;
                }

            } else if (!id.equals(category.id)) {
                equal = false;
            }

            return equal;
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Gives 31 plus the id's hash, or 31 for a null id, which matches the id-only equals.
     */
    @Override
    public int hashCode() {
        int result = 0;
        int hash = 31;

        if (id != null) {
            result = id.hashCode();
        }

        return hash + result;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the name, which may be null.
     */
    @Override
    public String toString() {
        return getName();
    }

}
