/*
 * Empty class with no members, so only its name distinguishes it.
 */
package hilt_aggregated_deps;

public class _com_renrafen_vending_ui_additional_services_common_controlled_vends_ControlledVendsFragment_GeneratedInjector {
}
