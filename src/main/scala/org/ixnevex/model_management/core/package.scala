/*
 * Gives the synchronisation base class a short alias for core.
 */
package org.ixnevex.model_management

package object core {
  type PlayerSync = org.ixnevex.model_management.sync.lock.SynchronizationAware
}
