/*
 * Runnable that the recording loop posts to the UI handler; it redraws the graphs only while
 * recordingState is 1 when it runs.
 */
package com.sydazo.pendulumtuner;

class GraphUpdater extends MainActivity.UpdateTask {
    final MainActivity owner;

    @Override
    public void execute() {
        if (owner.recordingState == 1) {
            owner.updateGraphs();
        }
    }

    GraphUpdater(MainActivity owner) {
        owner.super();
        this.owner = owner;
    }
}
