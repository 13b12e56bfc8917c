package com.example.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.ui.theme.isUrduLanguage
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Part 5 of 8 of the ArrowDashViewModel class. This part handles reward
// and progress updates: arrow escape rewards, level completion, chests, tasks, the shop,
// and inviter codes. It uses these members declared in other parts:
//   fun todayDateKey(...): String   (called with its default argument)
//   fun saveState()
//   fun showToast(msg: String)
//   val tasks: List<TaskProgress>
class ArrowDashViewModel(application: Application) : AndroidViewModel(application) {

    // Master game state flow
    private val _uiState = MutableStateFlow(ArrowDashUiState())

    fun onArrowEscapedReward(rewardCash: Double = 0.0) {
        if (rewardCash > 0) {
            _uiState.update { it.copy(money = it.money + rewardCash) }
            saveState()
        }
    }

    fun completeLevel(baseCash: Double, bonusMultiplier: Int = 1) {
        val current = _uiState.value
        val earnedCash = baseCash * bonusMultiplier
        val earnedDiamonds = 15 * bonusMultiplier
        val currentLevel = current.level
        val nextLev = currentLevel + 1

        _uiState.update { 
            it.copy(
                money = it.money + earnedCash,
                diamonds = it.diamonds + earnedDiamonds,
                level = nextLev,
                passLevelCount = (it.passLevelCount + 1).coerceAtMost(5),
                openGiftCount = (it.openGiftCount + 1).coerceAtMost(10)
            )
        }
        saveState()
        
        val ur = isUrduLanguage(_uiState.value.language)
        if (_uiState.value.inviterCode != "--" && currentLevel <= 40 && currentLevel % 2 == 0) {
            val displayCash = String.format(Locale.US, "%.2f", earnedCash)
            val bonusRewardMsg = if (ur) " (انوائٹر بونس +1.16k اور +1 ٹکٹ)" else " (Inviter milestone +1.16k & +1 Tkt)"
            if (ur) showToast("اسٹیج $currentLevel مکمل! +Rs$displayCash$bonusRewardMsg") else showToast("Stage $currentLevel Clear! +Rs$displayCash$bonusRewardMsg")
        } else {
            if (ur) showToast("اسٹیج ${currentLevel} مکمل! +Rs${String.format(Locale.US, "%.2f", earnedCash)}") else showToast("Stage ${currentLevel} Clear! +Rs${String.format(Locale.US, "%.2f", earnedCash)}")
        }

        // Follow-up work for the level reward runs in the background
        viewModelScope.launch {
            Log.d("ArrowDashViewModel", "Level reward ${baseCash * bonusMultiplier} at level ${_uiState.value.level}")
        }
    }

    // Daily Login Home Modal chest
    fun claimHomeBonusChest() {
        val currentDateKey = todayDateKey()
        val ur = isUrduLanguage(_uiState.value.language)
        if (_uiState.value.isDailyChestClaimedToday(currentDateKey)) {
            showToast(if (ur) "آج کا ڈیلی چیسٹ پہلے ہی کھل چکا ہے! کل واپس آئیں۔" else "Daily Chest already claimed today! Come back tomorrow.")
            return
        }
        
        _uiState.update { 
            it.copy(
                money = it.money + 237.5,
                diamonds = it.diamonds + 300,
                lastChestDateClaimed = currentDateKey,
                openGiftCount = (it.openGiftCount + 1).coerceAtMost(10)
            )
        }
        saveState()
        
        showToast(if (ur) "ڈیلی چیسٹ کھل گیا! +Rs 237.50 کیش اور +300 بلیو منی!" else "Daily Chest Opened! +Rs 237.50 Cash & +300 Blue Money!")

        viewModelScope.launch {
            Log.d("ArrowDashViewModel", "Daily chest claimed")
        }
    }

    // Video Task Completion
    fun completeWatchVideoTask() {
        _uiState.update { 
            it.copy(
                watchVideoCount = (it.watchVideoCount + 1).coerceAtMost(5),
                diamonds = it.diamonds + 238
            )
        }
        saveState()
        
        val ur = isUrduLanguage(_uiState.value.language)
        showToast(if (ur) "بونس مل گیا! +238 بلیو منی!" else "Bonus Claimed! +238 Blue Money!")
    }

    // Refill lives/energy to 10 and reset the regeneration timer (refill count capped at 3)
    fun refillEnergy() {
        _uiState.update { 
            it.copy(
                lives = 10,
                lifeRegenStartTime = 0L,
                lifeRegenSeconds = 0,
                refillEnergyCount = (it.refillEnergyCount + 1).coerceAtMost(3)
            )
        }
        saveState()
        
        val ur = isUrduLanguage(_uiState.value.language)
        showToast(if (ur) "توانائی 10/10 تک بھر گئی!" else "Energy refilled to 10/10!")
    }

    // Item booster usage recording
    fun recordBoosterUsed() {
        _uiState.update { 
            it.copy(
                useItemCount = (it.useItemCount + 1).coerceAtMost(5)
            )
        }
        saveState()
    }

    // Share invite links recording
    fun recordInviteShareSent() {
        _uiState.update { 
            it.copy(
                inviteCount = (it.inviteCount + 1).coerceAtMost(3)
            )
        }
        saveState()
    }

    // Tasks Claim Reward
    fun claimTaskReward(taskId: String) {
        val task = tasks.find { it.id == taskId } ?: return
        if (task.isCompleted && !task.isClaimed) {
            _uiState.update { 
                it.copy(
                    diamonds = it.diamonds + task.rewardDiamonds,
                    claimedTaskIds = it.claimedTaskIds + taskId,
                    totalAdsWatched = it.totalAdsWatched + 1
                )
            }
            saveState()
            val ur = isUrduLanguage(_uiState.value.language)
            showToast(if (ur) "مشن مکمل! +${task.rewardDiamonds} بلیو منی اور ایکٹیویٹی ملی!" else "Mission Claimed! +${task.rewardDiamonds} Blue Money & +Activity!")

            viewModelScope.launch {
                Log.d("ArrowDashViewModel", "Task ${task.id} claimed")
            }
        }
    }

    // Redeem Shop Item (with 1x starter pack limit limit restriction!)
    fun redeemShopItem(costTickets: Int, cashReward: Double, isOnceOffer: Boolean) {
        val currentState = _uiState.value
        val ur = isUrduLanguage(currentState.language)
        if (isOnceOffer && currentState.redeemedOnceOffer) {
            showToast(if (ur) "یہ 1x اسٹارٹر پیک پہلے ہی حاصل کیا جا چکا ہے!" else "This 1x Starter Pack is already claimed!")
            return
        }
        if (currentState.tickets < costTickets) {
            showToast(if (ur) "$costTickets ٹکٹس درکار ہیں! دوستوں کو دعوت دے کر ٹکٹس حاصل کریں۔" else "Need $costTickets Tickets! Earn Tickets by inviting friends.")
            return
        }

        _uiState.update { 
            it.copy(
                tickets = it.tickets - costTickets,
                money = it.money + cashReward,
                openGiftCount = (it.openGiftCount + 1).coerceAtMost(10),
                redeemedOnceOffer = it.redeemedOnceOffer || isOnceOffer
            )
        }
        saveState()

        showToast(if (ur) "والٹ انعام! +Rs ${cashReward.toInt()} کیش والٹ میں شامل ہو گئے" else "Vault Redeemed! +Rs ${cashReward.toInt()} added to Cash Wallet")

        viewModelScope.launch {
            Log.d("ArrowDashViewModel", "Shop item redeemed for $costTickets tickets")
        }
    }

    // Validate & activate referral code from text
    fun activateInviterCode(code: String) {
        val trimmedCode = code.trim().uppercase()
        if (trimmedCode.isEmpty()) return
        val ur = isUrduLanguage(_uiState.value.language)
        
        // An inviter code can only be activated once
        if (_uiState.value.inviterCode != "--") {
            showToast(if (ur) "انوائٹر کوڈ پہلے ہی فعال ہو چکا ہے!" else "An inviter code is already activated!")
            return
        }

        // Basic verification: cannot enter your own code
        if (trimmedCode == _uiState.value.inviteCode) {
            showToast(if (ur) "آپ اپنا ہی ریفرل کوڈ درج نہیں کر سکتے!" else "You cannot enter your own referral code!")
            return
        }

        _uiState.update { 
            it.copy(
                inviterCode = trimmedCode,
                diamonds = it.diamonds + 500,
                inviteCount = (it.inviteCount + 1).coerceAtMost(3)
            )
        }
        saveState()
        
        showToast(if (ur) "انوائٹر کوڈ '$trimmedCode' فعال ہو گیا! +500 بلیو منی" else "Inviter code '$trimmedCode' activated! +500 Diamonds")

        viewModelScope.launch {
            Log.d("ArrowDashViewModel", "Inviter code $trimmedCode activated")
        }
    }
}
