/*
 * Empty class with no members, so its name is its only content.
 */
package hilt_aggregated_deps;

public class _alleria_CourtesyRenewPasswordViewModel_HiltModules_KeyModule {
}
