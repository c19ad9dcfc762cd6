package com.syrabex.gorillatrack.model.utils;

import com.syrabex.gorillatrack.model.Role;

import java.util.EnumSet;

public class RolesHelper {

  /**
   * Method accepts roles array as strings and returns set of Role objects,
   * matching names case-insensitively
   *
   * @param rolesArray roles array
   * @return set of user roles
   */
  public static EnumSet<Role> rolesFromStringArray(String[] rolesArray) {
    // Returns an empty set, never null. A null array, null entries and unknown names add nothing,
    // and duplicate names collapse.
    EnumSet<Role> roles = EnumSet.noneOf(Role.class);
    if (rolesArray == null) {
      return roles;
    }
    for (String s : rolesArray) {
      for (Role role : Role.values()) {
        // Matches against toString(), not name(). Keep Role's toString in step with the server's
        // role strings.
        if (role.toString().equalsIgnoreCase(s)) {
          roles.add(role);
        }
      }
    }
    return roles;
  }

}
