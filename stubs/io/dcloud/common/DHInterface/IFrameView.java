// Stand-in for the 5+ runtime host: the window holding a web view.
package io.dcloud.common.DHInterface;

public interface IFrameView {
    IApp obtainApp();
}
