/*
 * Declares a marker annotation, kept only in source, for classes, types and type parameters.
 */
package unnamed

/**
 * SOURCE retention means neither compiled classes nor reflection can see this annotation.
 */
@Retention(AnnotationRetention.SOURCE)
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.TYPE,
    AnnotationTarget.TYPE_PARAMETER,
)
@MustBeDocumented
annotation class SurfaceType
