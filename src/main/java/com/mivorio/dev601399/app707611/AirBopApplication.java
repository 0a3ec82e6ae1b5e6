package com.mivorio.dev601399.app707611;

import android.app.Application;

/**
 * Stand-in for the push-messaging service's application base class, which the project does not
 * ship: a plain Application. No push messages are registered for or received.
 */
public class AirBopApplication extends Application {
}
