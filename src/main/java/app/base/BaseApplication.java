/*
 * An Application subclass that adds no members of its own.
 */
package app.base;

import android.app.Application;

public class BaseApplication extends Application {
}
