/*
 * Checks under Robolectric that every field of every nested class of R holds an id whose resource
 * type name matches the class name and whose entry name matches the field name.
 */
package ltd.nexusvpn.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun everyIdOfRResolvesToAResourceOfItsNameAndType() {
        val context = RuntimeEnvironment.getApplication()
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                val id = field.getInt(null)
                assertEquals(type.simpleName, context.resources.getResourceTypeName(id))
                assertEquals(field.name, context.resources.getResourceEntryName(id))
                // Beyond the name checks, drawables and mipmaps must load non-null, and colors and
                // styles are resolved or applied, so a broken one throws.
                when (type.simpleName) {
                    "drawable", "mipmap" -> assertNotNull(context.getDrawable(id))
                    "color" -> context.getColor(id)
                    "style" -> context.setTheme(id)
                }
            }
        }
    }
}
