package com.neffos;

import android.os.RemoteException;

import java.lang.reflect.InvocationTargetException;

/**
 * Stand-in for the vendor ROM's window manager access (android.view.WindowManagerGlobal, whose
 * window manager service on that ROM has setTPKeyListener; the stock SDK's has not), so
 * DynamicReceiver compiles. The call goes by reflection to the platform's window manager service.
 */
public final class WindowManagerGlobal {

    private final Object service;

    private WindowManagerGlobal(Object service) {
        this.service = service;
    }

    public static WindowManagerGlobal getWindowManagerService() {
        return new WindowManagerGlobal(android.view.WindowManagerGlobal.getWindowManagerService());
    }

    /**
     * Registers the key listener with the window manager; a window manager without the method
     * gives a RemoteException.
     */
    public void setTPKeyListener(ITPKeyListener listener) throws RemoteException {
        try {
            service.getClass().getMethod("setTPKeyListener", ITPKeyListener.class).invoke(service, listener);
        } catch (InvocationTargetException e) {
            throw new RemoteException(String.valueOf(e.getCause()));
        } catch (ReflectiveOperationException e) {
            throw new RemoteException(e.toString());
        }
    }
}
