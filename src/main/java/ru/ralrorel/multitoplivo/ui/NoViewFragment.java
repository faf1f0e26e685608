/*
 * A fragment with no members of its own; its behaviour comes from BaseFragment.
 */
package ru.ralrorel.multitoplivo.ui;

public class NoViewFragment extends BaseFragment {
}
