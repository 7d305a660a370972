/*
 * Classifies a value against the sealed outcomes ProFlow.Done and ProFlow.Failed by linking a
 * SwitchBootstraps.typeSwitch call site at run time. switchIndex asks typeSwitchHandle for the
 * bootstrap handle, builds the call site through CallSiteLinker.site and invokes its target. Each
 * linked result, or the LinkageError that linking raised, is stored once in CallSiteLinker.cells
 * (cell 0 holds the call site, cell 1 the bootstrap handle), so later calls reuse it.
 */
package com.zaldera.mail.ui.settings

import com.zaldera.mail.ui.common.ProFlow
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.lang.runtime.SwitchBootstraps
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * Returns the typeSwitch index for o, starting at label n: 0 for ProFlow.Done, 1 for
 * ProFlow.Failed, 2 when neither matches, and -1 for null.
 */
private fun switchIndex(o: Any?, n: Int): Int {
    var linked = CallSiteLinker.cells.get(0)
    if (linked == null) {
        linked = try {
            // The label order fixes the indexes, so swapping the two classes swaps 0 and 1 for
            // every caller.
            CallSiteLinker.keep(0, CallSiteLinker.site(typeSwitchHandle(), MethodHandles.lookup(), "typeSwitch", typeSwitchType(), ProFlow.Done::class.java, ProFlow.Failed::class.java), null)
        } catch (x: LinkageError) {
            CallSiteLinker.keep(0, null, x)
        }
    }
    // invokeExact needs the exact (Object,int)int type from typeSwitchType, and pass rethrows any
    // throwable from it unchanged.
    try { return ((linked.get() as CallSite).target.invokeExact(o, n) as Int) } catch (x: Throwable) { throw CallSiteLinker.pass<RuntimeException>(x) }
}
private fun typeSwitchHandle(): MethodHandle {
    var linked = CallSiteLinker.cells.get(1)
    if (linked == null) {
        linked = try {
            CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(SwitchBootstraps::class.java, "typeSwitch", bootstrapType()), null)
        } catch (x: ReflectiveOperationException) {
            CallSiteLinker.keep(1, null, CallSiteLinker.failure(x))
        } catch (x: LinkageError) {
            CallSiteLinker.keep(1, null, x)
        }
    }
    return linked.get() as MethodHandle
}
private fun bootstrapType(): MethodType = MethodType.methodType(CallSite::class.java, arrayOf(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java, Array<Any>::class.java))
private fun typeSwitchType(): MethodType { val x: Class<*> = Any::class.java; val z: Class<*> = Int::class.javaPrimitiveType!!; return MethodType.methodType(z, arrayOf(x, z)) }
// Caches each linked value (or the linkage error) once per cell; the first stored result wins.
private class CallSiteLinker private constructor(private val value: Any?, private val linkageError: LinkageError?) {
    fun get(): Any? {
        // A stored linkage error is thrown again on every get, so a failed link fails each later
        // call the same way.
        if (linkageError != null) throw linkageError
        return value
    }
    companion object {
        val cells = AtomicReferenceArray<CallSiteLinker>(2)
        fun keep(cell: Int, value: Any?, linkageError: LinkageError?): CallSiteLinker {
            // Under a race only the first stored linker is kept, and every caller gets that winner
            // back.
            cells.compareAndSet(cell, null, CallSiteLinker(value, linkageError))
            return cells.get(cell)
        }
        fun site(constant: MethodHandle, vararg arguments: Any?): Any {
            try {
                val candidate = constant.invokeWithArguments(*arguments)
                if (candidate !is CallSite) throw ClassCastException()
                // arguments[2] is the invocation type that was passed to the bootstrap, and the
                // target must match it exactly.
                if (candidate.target.type() != arguments[2]) throw WrongMethodTypeException()
                return candidate
            } catch (x: Error) {
                throw x
            } catch (x: Throwable) {
                throw BootstrapMethodError(x)
            }
        }
        fun constant(constant: MethodHandle, vararg arguments: Any?): Any {
            try {
                if (constant.type().parameterCount() < 2 || constant.type().parameterType(0) != MethodHandles.Lookup::class.java) {
                    throw BootstrapMethodError()
                }
                val candidate = constant.invokeWithArguments(*arguments)
                // Passing the result through an identity handle on the requested class converts it
                // to that type.
                return MethodHandles.identity(arguments[2] as Class<*>).invoke(candidate)
            } catch (x: Error) {
                throw x
            } catch (x: Throwable) {
                throw BootstrapMethodError(x)
            }
        }
        fun failure(x: ReflectiveOperationException): LinkageError {
            val cause = x.cause
            if (cause is LinkageError) return cause
            var y: LinkageError = IncompatibleClassChangeError(x.message)
            // A NoSuchMethodException, for example, becomes a NoSuchMethodError whose cause is the
            // original exception.
            if (x is IllegalAccessException) y = IllegalAccessError(x.message)
            if (x is NoSuchMethodException) y = NoSuchMethodError(x.message)
            if (x is NoSuchFieldException) y = NoSuchFieldError(x.message)
            y.initCause(cause ?: x)
            return y
        }
        /**
         * The unchecked cast lets a checked throwable escape without being wrapped, and the method
         * never returns normally.
         */
        fun<X : Throwable> pass(x: Throwable): RuntimeException { throw x as X }
    }
}
