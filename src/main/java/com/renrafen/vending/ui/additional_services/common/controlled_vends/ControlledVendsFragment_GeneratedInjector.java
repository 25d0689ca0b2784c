/*
 * Declares the single method through which Dagger fills the injected fields of a
 * ControlledVendsFragment.
 */
package com.renrafen.vending.ui.additional_services.common.controlled_vends;

public interface ControlledVendsFragment_GeneratedInjector {
  void injectControlledVendsFragment(ControlledVendsFragment controlledVendsFragment);
}
