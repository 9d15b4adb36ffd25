/*
 * Base for one named request parameter that writes itself to an ApiWriter. Subclasses supply the
 * name and value; by default a parameter is signed, not posted and repeatable. NAME_COMPARATOR
 * orders parameters by name.
 */
package ru.ok.android.api.core;

import java.io.IOException;
import java.util.Comparator;

public abstract class ApiParam<T> {

    public static final Comparator<ApiParam<?>> NAME_COMPARATOR = new NameComparator();

    protected abstract T getValue();

    protected abstract String getName();

    public abstract void write(ApiWriter writer) throws IOException, ApiRequestException;

    public boolean shouldSign() {
        return true;
    }

    public boolean shouldPost() {
        return false;
    }

    @Override
    public String toString() {
        return getName() + " = " + getValue();
    }

    @Override
    public int hashCode() {
        String name = getName();
        T value = getValue();
        // A null value contributes 0, so name "a" (hash 97) with a null value gives 97 * 31 =
        // 3007.
        return name.hashCode() * 31 + (value != null ? value.hashCode() : 0);
    }

    public boolean canRepeat() {
        return true;
    }

    private static class NameComparator implements Comparator<ApiParam<?>> {

        @Override
        public int compare(ApiParam<?> lhs, ApiParam<?> rhs) {
            // Plain case-sensitive String order, so "B" sorts before "a".
            return lhs.getName().compareTo(rhs.getName());
        }

    }

}
