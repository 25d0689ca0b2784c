/*
 * Declares one method that injects dependencies into a given CourtesyRenewPasswordFragment
 * instance.
 */
package alleria;

public interface CourtesyRenewPasswordFragment_GeneratedInjector {
  void injectCourtesyRenewPasswordFragment(CourtesyRenewPasswordFragment courtesyRenewPasswordFragment);
}
