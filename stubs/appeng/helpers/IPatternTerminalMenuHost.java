// Stand-in for AE2's IPatternTerminalMenuHost: the host of a pattern encoding terminal's menu, holding its encoding logic.
package appeng.helpers;

import appeng.parts.encoding.PatternEncodingLogic;

public interface IPatternTerminalMenuHost {
    PatternEncodingLogic getLogic();
}
