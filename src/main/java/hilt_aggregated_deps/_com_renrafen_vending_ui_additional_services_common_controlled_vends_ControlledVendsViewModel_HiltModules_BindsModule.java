/*
 * Empty class with no fields or methods, so its name is its only content.
 */
package hilt_aggregated_deps;

public class _com_renrafen_vending_ui_additional_services_common_controlled_vends_ControlledVendsViewModel_HiltModules_BindsModule {
}
