// Stand-in for GuideME's GuideRegistry: the guides that have been built, in the order they were.
package guideme.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import guideme.Guide;

public final class GuideRegistry {
    private static final List<Guide> GUIDES = new ArrayList<>();

    private GuideRegistry() {
    }

    public static synchronized void register(Guide guide) {
        GUIDES.add(guide);
    }

    public static synchronized Collection<Guide> getAll() {
        return List.copyOf(GUIDES);
    }
}
