/*
 * Returns true only if checkoutGeneration still equals the captured value and the referenced job
 * is null or inactive.
 */
package com.bratevel.app.ui

import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref

internal class CompletedCheck(
    private val generation: Long,
    private val viewModel: AppViewModel,
    private val current: Ref.ObjectRef<Job?>
) : () -> Boolean {
    override fun invoke(): Boolean = viewModel.checkoutGeneration == generation && current.element?.isActive != true
}
