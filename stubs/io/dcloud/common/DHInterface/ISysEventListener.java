// Stand-in for the 5+ runtime host: a listener for the runtime's system events.
package io.dcloud.common.DHInterface;

public interface ISysEventListener {
    enum SysEventType { onActivityResult }

    boolean onExecute(SysEventType type, Object args);
}
