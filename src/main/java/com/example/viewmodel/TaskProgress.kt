/*
 * Holds a task's progress toward its target, its rewards and its claimed state.
 */
package com.example.viewmodel

data class TaskProgress(
    val id: String,
    val title: String,
    val current: Int,
    val target: Int,
    val rewardDiamonds: Int,
    val rewardTickets: Int,
    val rewardDisplay: String,
    val isVideoTask: Boolean = false,
    val isClaimed: Boolean = false,
    val targetRoute: String = "game"
) {
    /**
     * Counts past the target still count as done, e.g. 7 of 5.
     */
    val isCompleted get() = current >= target
}
