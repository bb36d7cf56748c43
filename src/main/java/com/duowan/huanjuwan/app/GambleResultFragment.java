/*
 * Declares an empty support-library fragment with no views or behaviour of its own.
 */
package com.duowan.huanjuwan.app;

import android.support.v4.app.Fragment;

public class GambleResultFragment extends Fragment {
}
