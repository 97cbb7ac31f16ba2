/*
 * Wraps EpgRepository.publishStep as a no-argument function value.
 */
package com.talvetor.tv.data.epg

private class PublishStepAction(
    private val receiver: EpgRepository,
) : () -> Unit {
    override fun invoke() = receiver.publishStep()
}
