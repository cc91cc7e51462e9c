package com.norvotix.run;

import android.content.Context;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Process;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The start command's part of the device's media session service: a controller's transport calls (play, play
 * from a URI, pause, stop, ...) reach the session's callback with the caller's package, pid and uid, as the
 * system hands them on; every other call goes to the controller binder the session had.
 */
@Implements(MediaSession.class)
public class MediaSessionHost extends ShadowMediaSession {
    @RealObject
    private MediaSession session;

    @Implementation
    protected void __constructor__(Context context, String tag, Bundle info) throws Exception {
        Shadow.invokeConstructor(MediaSession.class, session, ClassParameter.from(Context.class, context),
                ClassParameter.from(String.class, tag), ClassParameter.from(Bundle.class, info));
        MediaSession.Token token = session.getSessionToken();
        Object controller = token.getBinder();
        Object callbacks = ReflectionHelpers.getField(session, "mCbStub");
        Class<?> binder = Class.forName("android.media.session.ISessionController");
        ReflectionHelpers.setField(token, "mBinder", Proxy.newProxyInstance(binder.getClassLoader(), new Class<?>[]{binder}, (proxy, call, args) -> {
            String name = "on" + Character.toUpperCase(call.getName().charAt(0)) + call.getName().substring(1);
            for (Method on : callbacks.getClass().getMethods()) {
                if (on.getName().equals(name) && args != null && args[0] instanceof String && on.getParameterCount() == args.length + 2) {
                    Object[] with = new Object[args.length + 2];
                    with[0] = args[0];
                    with[1] = Process.myPid();
                    with[2] = Process.myUid();
                    System.arraycopy(args, 1, with, 3, args.length - 1);
                    return on.invoke(callbacks, with);
                }
            }
            return call.invoke(controller, args);
        }));
    }
}
