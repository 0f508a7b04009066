/*
 * Lists active SIM subscriptions as maps of id, slot and label, stores the reply choice in the
 * resq_gateway preferences under reply_sim, and resolves the subscription a reply should use. A
 * stored -1 means automatic. Every active-SIM lookup needs READ_PHONE_STATE: without it listSims
 * returns an empty list, which setReplySim treats as a failure and resolveReplySim works around by
 * returning its candidate unchecked.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

/**
 * Selects the SIM that sends replies. A saved SIM is used only while it is still active;
 * automatic mode uses the incoming SIM or Android's default SMS subscription.
 */
public abstract class SimSelector {

    public static List<Map<String, Object>> listSims(Context context) {
        if (!hasPhoneStatePermission(context)) return NoItemsList.INSTANCE;
        final List<SubscriptionInfo> active = context.getSystemService(
                        SubscriptionManager.class)
                .getActiveSubscriptionInfoList();
        // The system list can be null when no subscription is active, and it is treated as empty.
        final List<SubscriptionInfo> sims = active != null ? active : NoItemsList.INSTANCE;
        final ArrayList<Map<String, Object>> out = new ArrayList<>(SizeHints.collectionSize(sims));
        for (SubscriptionInfo sim : sims) {
            // Slot indexes start at zero, so slot 0 with carrier name C becomes "SIM 1 · C".
            out.add(MapUtils.mapOf(
                    new Pair<>("id", sim.getSubscriptionId()),
                    new Pair<>("slot", sim.getSimSlotIndex()),
                    new Pair<>("label",
                            ("SIM " + (sim.getSimSlotIndex() + 1) + " \u00b7 ")
                                    + sim.getCarrierName())));
        }
        return out;
    }

    public static boolean hasPhoneStatePermission(Context context) {
        return context.checkSelfPermission("android.permission.READ_PHONE_STATE")
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Stores only -1 or the id of a currently listed SIM. Any other id shows a failure and leaves
     * the stored value unchanged. commit writes synchronously before returning.
     */
    public static void setReplySim(Context context, int subscriptionId) {
        if (subscriptionId != -1) {
            final List<Map<String, Object>> sims = listSims(context);
            // An empty list, caused by a missing permission or no active SIM, rejects every
            // explicit id.
            if (sims.isEmpty()) {
                Logger2.showFailure("Failed requirement.");
                return;
            }
            for (Map<String, Object> sim : sims) {
                if (ObjectUtils.equal(sim.get("id"), subscriptionId)) {
                    context.getSharedPreferences("resq_gateway", Context.MODE_PRIVATE)
                            .edit().putInt("reply_sim", subscriptionId).commit();
                    return;
                }
            }
            Logger2.showFailure("Failed requirement.");
            return;
        }
        context.getSharedPreferences("resq_gateway", Context.MODE_PRIVATE)
                .edit().putInt("reply_sim", subscriptionId).commit();
    }

    /**
     * A stored id of zero or more wins, then a valid incoming id, then the default SMS
     * subscription. Example: stored -1 and a valid active incoming 3 gives 3. Stored 2 with SIM 2
     * removed gives -1 rather than falling back to the incoming SIM.
     */
    public static int resolveReplySim(Context context, int incomingSubscriptionId) {
        final int selectedSim = context.getSharedPreferences("resq_gateway", Context.MODE_PRIVATE)
                .getInt("reply_sim", -1);
        final int candidate = selectedSim >= 0 ? selectedSim
                : SubscriptionManager.isValidSubscriptionId(incomingSubscriptionId)
                        ? incomingSubscriptionId : SubscriptionManager.getDefaultSmsSubscriptionId();
        // An invalid default, such as on a device with no SMS subscription, ends as -1 here.
        if (!SubscriptionManager.isValidSubscriptionId(candidate)) return -1;
        // Without phone state access the active SIMs cannot be checked.
        if (!hasPhoneStatePermission(context)) return candidate;
        for (Map<String, Object> active : listSims(context)) {
            if (ObjectUtils.equal(active.get("id"), candidate)) return candidate;
        }
        return -1;
    }

    public static String getReplySimLabel(Context context) {
        final int selected = context.getSharedPreferences("resq_gateway", Context.MODE_PRIVATE)
                .getInt("reply_sim", -1);
        // A stored id missing from the list, including when the permission is absent, reads as
        // unavailable.
        if (selected < 0) return "Same SIM as incoming message";
        for (Map<String, Object> sim : listSims(context)) {
            if (ObjectUtils.equal(sim.get("id"), selected)) {
                final Object label = sim != null ? sim.get("label") : null;
                return label instanceof String ? (String) label
                        : "Selected SIM unavailable · replies paused";
            }
        }
        return "Selected SIM unavailable · replies paused";
    }
}
