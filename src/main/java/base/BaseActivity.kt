/*
 * An open Activity subclass with no members, left for subclasses.
 */
package base

import android.app.Activity

open class BaseActivity : Activity()
