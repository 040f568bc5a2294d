/*
 * STAND-IN for AirBop's application class (AirBop is not part of this build).
 * MivorioApplication extends it; here it is a plain Application.
 */
package com.mivorio.dev894708.app1061107;

import android.app.Application;

public class AirBopApplication extends Application {
}
