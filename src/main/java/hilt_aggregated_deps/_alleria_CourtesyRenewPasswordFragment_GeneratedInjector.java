/*
 * Empty class with no members, so only its name distinguishes it.
 */
package hilt_aggregated_deps;

public class _alleria_CourtesyRenewPasswordFragment_GeneratedInjector {
}
