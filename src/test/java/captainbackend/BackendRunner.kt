package captainbackend

import java.lang.reflect.Method
import java.nio.file.Paths
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.internal.bytecode.Sandbox

/** Robolectric with the stand-in backend: one backend a JVM (this package loads outside the sandbox),
 *  seeded afresh before each test, with the app's URL settings pointing at it. */
class BackendRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("captainbackend.").build()

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        backend.load(Paths.get(Backend.DEFAULT_SEED))
        backend.events.clear()
        backend.calls.clear()
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    companion object {
        val backend: Backend by lazy {
            Backend().start(0, 0).also {
                // As on a device: Retrofit then hands its replies to the main thread.
                System.setProperty("java.vm.name", "Dalvik")
                System.setProperty("captain.api", it.apiUrl())
                System.setProperty("captain.socket", it.socketUrl())
                System.setProperty("captain.maps", it.baseUrl())
            }
        }
    }
}
