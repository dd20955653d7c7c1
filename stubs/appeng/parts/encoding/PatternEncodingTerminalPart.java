// Stand-in for AE2's PatternEncodingTerminalPart: the pattern encoding terminal, a part that acts on its grid through its own node.
package appeng.parts.encoding;

import appeng.api.networking.IGridNode;
import appeng.api.networking.IManagedGridNode;
import appeng.helpers.IPatternTerminalMenuHost;
import appeng.me.ManagedGridNode;
import appeng.parts.AEBasePart;

public class PatternEncodingTerminalPart extends AEBasePart implements IPatternTerminalMenuHost {
    private final ManagedGridNode mainNode = new ManagedGridNode(this, null);
    private final PatternEncodingLogic logic = new PatternEncodingLogic(() -> {
        if (getBlockEntity() != null) getBlockEntity().setChanged();
    });

    public IManagedGridNode getMainNode() {
        return mainNode;
    }

    @Override
    public IGridNode getGridNode() {
        return mainNode.getNode();
    }

    @Override
    public IGridNode getActionableNode() {
        return mainNode.getNode();
    }

    @Override
    public PatternEncodingLogic getLogic() {
        return logic;
    }
}
