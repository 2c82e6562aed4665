// Stand-in for the 5+ runtime host: base of the JS bridge features; the host calls their
// public action(IWebview, JSONArray) methods.
package io.dcloud.common.DHInterface;

public class StandardFeature implements ISysEventListener {
    @Override
    public boolean onExecute(SysEventType type, Object args) {
        return false;
    }
}
