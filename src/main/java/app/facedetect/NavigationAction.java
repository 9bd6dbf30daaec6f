package app.facedetect;

import P.s_2;

import U0.D2;

import app.camera.FaceFrameProcessor;

import android.os.Bundle;

import com.calroren.facecamerax.GraphicOverlay;

import f0.A_2;
import f0.B_2;
import f0.K;
import f0.j_2;
import f0.u_2;
import f0.w_2;
import f0.y_2;

import java.util.Iterator;

import l2.l_2;

/**
 * mode selects what c does. 0 processes a pending frame with the overlay, 1 fills navigation
 * options, and any other value navigates a back-stack entry.
 */
public final class NavigationAction extends m2.d_2 implements l_2 {
    public final int mode;
    public final Object extra;
    public final Object value;

    public NavigationAction(Object obj, int mode, Object context) {
        super(1);
        this.mode = mode;
        this.value = obj;
        this.extra = context;
    }

    @Override
    public final Object c(Object obj) {

        switch (mode) {
            case 0: {
                ((FaceFrameProcessor) value).processPendingFrameWithBitmap((GraphicOverlay) extra);
                return d2.e_2.c;
            }
            case 1: {
                B_2 optionsBuilder = (B_2) obj;
                s_2 animBuilder = optionsBuilder.a;
                // Both s_2 values are reset to 0 before the remaining options are decided.
                animBuilder.a = 0;
                animBuilder.b = 0;
                u_2 destination = (u_2) value;
                // This applies only when the destination is a w_2. It walks that destination's
                // hierarchy, and if no entry matches the current destination's b, it sets d from
                // the graph and e to true.
                if (destination instanceof w_2) {
                    Iterator it = t2.f.b(destination, f0.b_2.g).iterator();
                    while (true) {
                        boolean hasNext = it.hasNext();
                        y_2 navController = (y_2) extra;
                        if (!hasNext) {
                            w_2 graph = navController.c_2;
                            // Navigating before a graph has been set on the controller throws.
                            if (graph == null) {
                                throw new IllegalStateException("You must call setGraph() before calling getGraph()");
                            }
                            optionsBuilder.d = D2.a(graph).h;
                            optionsBuilder.e = true;
                            break;
                        }
                        u_2 hierarchyDestination = (u_2) it.next();
                        f0.g currentEntry = (f0.g) navController.g.m();
                        u_2 currentDestination = currentEntry != null ? currentEntry.b : null;
                        // Stops at the first match, leaving d and e unchanged.
                        if (m2.c.a(hierarchyDestination, currentDestination != null ? currentDestination.b : null)) {
                            break;
                        }
                    }
                }
                return d2.e_2.c;
            }
            default: {
                f0.g backStackEntry = (f0.g) obj;
                u_2 destination = backStackEntry.b;
                if (destination == null) {
                    destination = null;
                }
                if (destination != null) {
                    f0.g newEntry = null;
                    K navigator = (K) value;
                    u_2 navigated = navigator.c(destination, backStackEntry.e(), (A_2) extra);
                    if (navigated != null) {
                        // When the navigator returns the same destination, the existing entry is
                        // reused as is.
                        if (navigated.equals(destination)) {
                            return backStackEntry;
                        }
                        j_2 navigatorState = navigator.b();
                        Bundle arguments = navigated.g(backStackEntry.e());
                        y_2 navController = navigatorState.h;
                        // Otherwise a new entry is built with arguments taken from navigated.g.
                        newEntry = R1.a_2.b(navController.a, navigated, arguments, navController.e(), navController.o);
                    }
                    // Returns null when the navigator yields no destination, and also when the
                    // entry has none.
                    return newEntry;
                }
                return null;
            }
        }
    }
}
