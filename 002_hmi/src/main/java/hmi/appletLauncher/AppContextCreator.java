/*
 * Creates an app context wrapper on a thread in the given thread group, then sets a flag and wakes
 * any thread waiting on syncObject.
 */
package hmi.appletLauncher;

import hmi.appletLauncher.wrappers.AppContextWrapper;

class AppContextCreator extends Thread {

    final Object syncObject = new Object();
    AppContextWrapper appContextWrapper;
    volatile boolean created = false;

    AppContextCreator(ThreadGroup group) {
        super(group, "AppContextCreator");
    }

    public void run() {
        appContextWrapper = AppContextWrapper.createNewAppContext();
        // The volatile write follows the wrapper assignment, so a thread that reads created as
        // true also sees the wrapper.
        created = true;

        synchronized (syncObject) {
            syncObject.notifyAll();
        }
    }
}
