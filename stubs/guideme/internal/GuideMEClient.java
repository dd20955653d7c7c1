// Stand-in for GuideME's GuideMEClient: opens a guide at a page; no screen is shown here, so it only says whether the page exists.
package guideme.internal;

import guideme.Guide;
import guideme.PageAnchor;

public final class GuideMEClient {
    private GuideMEClient() {
    }

    public static boolean openGuideAtAnchor(Guide guide, PageAnchor anchor) {
        return guide.pageExists(anchor.pageId());
    }
}
