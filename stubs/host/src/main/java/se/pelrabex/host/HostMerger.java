// Stand-in for the host application's merger (MTMerger, MergeDifferences, Difference): compares two versions of a
// symbol or model by title per language, prefix and variant or type, and writes the other version's values where asked.
package se.pelrabex.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import se.pelrabex.extensions.merge.Difference;
import se.pelrabex.extensions.merge.MTMerger;
import se.pelrabex.extensions.merge.MergeDifferences;
import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.type.Type;

public class HostMerger implements MTMerger {

    @Override
    public <T> MergeDifferences<T> getDifferences(Class<T> type, T existing, T other,
            Collection<MTLanguage> languages) {
        Differences<T> differences = new Differences<>(existing);
        if (existing instanceof MTSymbol) {
            MTSymbol mine = (MTSymbol) existing;
            MTSymbol theirs = (MTSymbol) other;
            for (MTLanguage language : languages) {
                differences.compare(mine.getRawTitle(language), theirs.getRawTitle(language),
                        title -> mine.setTitle(language, title));
            }
            differences.compare(mine.getPrefix(), theirs.getPrefix(), mine::setPrefix);
            differences.compare(mine.getVariant(), theirs.getVariant(), mine::setVariant);
        } else if (existing instanceof MTModel) {
            MTModel mine = (MTModel) existing;
            MTModel theirs = (MTModel) other;
            for (MTLanguage language : languages) {
                differences.compare(mine.getTitle(language), theirs.getTitle(language),
                        title -> mine.setTitle(language, title));
            }
            differences.compare(mine.getPrefix(), theirs.getPrefix(), mine::setPrefix);
            differences.compare(mine.getType(), theirs.getType(), mine::setType);
        } else {
            throw new IllegalArgumentException("Cannot compare " + type.getName());
        }
        return differences;
    }

    private static class Change<T> implements Difference<T> {
        private final Runnable takeOther;
        private boolean keepExisting = true;

        Change(Runnable takeOther) {
            this.takeOther = takeOther;
        }

        @Override
        public void setKeepExisting(boolean keepExisting) {
            this.keepExisting = keepExisting;
        }
    }

    private static class Differences<T> implements MergeDifferences<T> {
        private final T existing;
        private final List<Difference<T>> changes = new ArrayList<>();

        Differences(T existing) {
            this.existing = existing;
        }

        /** Types count as equal by ID. */
        <V> void compare(V mine, V theirs, Consumer<V> set) {
            boolean same = Objects.equals(mine, theirs) || mine instanceof Type && theirs instanceof Type
                    && ((Type) mine).getID().equals(((Type) theirs).getID());
            if (!same) {
                changes.add(new Change<>(() -> set.accept(theirs)));
            }
        }

        @Override
        public List<Difference<T>> getDifferences() {
            return changes;
        }

        /** Models and symbols are saved themselves: the bulk operations have no save for them. */
        @Override
        public void updateExistingEntity(MTBulkOperations operations, Consumer<T> updated) {
            boolean changed = false;
            for (Difference<T> difference : changes) {
                Change<T> change = (Change<T>) difference;
                if (!change.keepExisting) {
                    change.takeOther.run();
                    changed = true;
                }
            }
            try {
                if (changed && existing instanceof MTSymbol) {
                    ((MTSymbol) existing).save();
                } else if (changed) {
                    ((MTModel) existing).save();
                }
            } catch (MTRemoteChangeException e) {
                throw new IllegalStateException(e);
            }
            updated.accept(existing);
        }
    }
}
