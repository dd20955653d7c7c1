// Stand-in for AE2's InterfaceLogicHost: a block or part that carries an ME interface.
package appeng.helpers;

public interface InterfaceLogicHost {
    InterfaceLogic getInterfaceLogic();
}
