/*
 * Renders a pair of read-only pickers, one for a state and one for a district, with both option
 * lists drawn from LocationData. Picks are reported through callbacks, and the shown values always
 * come from the caller, so the caller must store each reported value and pass it back for the
 * fields to change. The combined composable lays the two fields out in a row or a column. It wraps
 * the state callback so that a state change also replaces a district the new state lacks, and it
 * disables the district field while no state is chosen. Each field remembers only whether its own
 * menu is open.
 */
package com.example.swiftloan.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationCity
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.swiftloan.data.model.LocationData
import com.example.swiftloan.ui.theme.borderGray
import com.example.swiftloan.ui.theme.primaryBlue
import com.example.swiftloan.ui.theme.primaryNavy
import com.example.swiftloan.ui.theme.textMuted
import com.example.swiftloan.ui.theme.textPrimary

/**
 * Paired State & District dropdown fields, laid out in a row or a column.
 * Changing the state resets the district to the first one of the new state
 * unless the current district also belongs to it.
 */
@Composable
fun StateDistrictDropdownFields(
    selectedState: String,
    onStateChange: (String) -> Unit,
    selectedDistrict: String,
    onDistrictChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    isRowLayout: Boolean = false,
    enabled: Boolean = true,
    isStateError: Boolean = false,
    isDistrictError: Boolean = false,
    stateLabel: String = "State *",
    districtLabel: String = "District / City *",
    shape: RoundedCornerShape = RoundedCornerShape(12.dp)
) {
    // Both branches build the same two fields with the same state-change rule. Row gives each
    // field weight 1f so they split the width equally, while Column stretches each to full width
    // and stacks them with a 12dp gap.
    if (isRowLayout) {
        Row(
            modifier = modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            StateDropdownField(
                selectedState = selectedState,
                onStateChange = { newState ->
                    if (newState != selectedState) {
                        // The enclosing check drops a pick equal to the current state, so
                        // reselecting the same state never touches the district. For a real
                        // change, the state callback runs first and the district callback second.
                        onStateChange(newState)
                        // selectedDistrict here is the value captured when this lambda was
                        // composed, since the caller has not yet recomposed with the new state.
                        val dists = LocationData.getDistrictsForState(newState)
                        if (!dists.contains(selectedDistrict)) {
                            // Example: with state A and district X selected, picking state B whose
                            // list lacks X sends B's first district. If B's list is empty, it
                            // sends an empty string, clearing the district. If B's list contains
                            // X, no district callback is made.
                            onDistrictChange(dists.firstOrNull() ?: "")
                        }
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = enabled,
                isError = isStateError,
                label = stateLabel,
                shape = shape
            )

            // The enabled value already folds in the blank-state check. DistrictDropdownField
            // repeats that check for its text field, so a blank state disables it either way.
            DistrictDropdownField(
                selectedState = selectedState,
                selectedDistrict = selectedDistrict,
                onDistrictChange = onDistrictChange,
                modifier = Modifier.weight(1f),
                enabled = enabled && selectedState.isNotBlank(),
                isError = isDistrictError,
                label = districtLabel,
                shape = shape
            )
        }
    } else {
        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            StateDropdownField(
                selectedState = selectedState,
                onStateChange = { newState ->
                    if (newState != selectedState) {
                        // Same rule as the row variant: only a differing state is reported,
                        // followed by a district reset when the old district is absent from the
                        // new state's list.
                        onStateChange(newState)
                        val dists = LocationData.getDistrictsForState(newState)
                        if (!dists.contains(selectedDistrict)) {
                            onDistrictChange(dists.firstOrNull() ?: "")
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                isError = isStateError,
                label = stateLabel,
                shape = shape
            )

            DistrictDropdownField(
                selectedState = selectedState,
                selectedDistrict = selectedDistrict,
                onDistrictChange = onDistrictChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled && selectedState.isNotBlank(),
                isError = isDistrictError,
                label = districtLabel,
                shape = shape
            )
        }
    }
}

/**
 * Read-only dropdown listing all states.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StateDropdownField(
    selectedState: String,
    onStateChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isError: Boolean = false,
    label: String = "State *",
    shape: RoundedCornerShape = RoundedCornerShape(12.dp)
) {
    // Open/closed flag for this field's menu, kept across recompositions at this call site. It is
    // always combined with enabled where it is used, so a disabled field shows a closed menu
    // whatever the flag holds.
    var expanded by remember { mutableStateOf(false) }

    // Expansion requests, such as taps on the anchor, are ignored while disabled, so the flag
    // cannot be set from a disabled field.
    ExposedDropdownMenuBox(
        expanded = expanded && enabled,
        onExpandedChange = { if (enabled) expanded = it },
        modifier = modifier
    ) {
        // readOnly with a no-op onValueChange means the text changes only when the caller passes a
        // new selectedState after a menu pick. It shows whatever string it is given, even one not
        // in LocationData.states.
        OutlinedTextField(
            value = selectedState,
            onValueChange = {},
            readOnly = true,
            enabled = enabled,
            label = { Text(label, fontSize = 13.sp) },
            placeholder = { Text("Select State", fontSize = 13.sp) },
            leadingIcon = {
                Icon(
                    imageVector = Icons.Default.Map,
                    contentDescription = null,
                    tint = if (enabled) primaryBlue else textMuted
                )
            },
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded && enabled)
            },
            isError = isError,
            modifier = Modifier
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                .fillMaxWidth(),
            shape = shape,
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = primaryNavy,
                cursorColor = primaryNavy,
                focusedLabelColor = primaryNavy
            )
        )

        // Dismissing the menu by tapping outside or pressing back only closes it and reports
        // nothing.
        ExposedDropdownMenu(
            expanded = expanded && enabled,
            onDismissRequest = { expanded = false }
        ) {
            // The entry equal to selectedState is drawn bold and navy. Clicking any entry,
            // including the current one, calls onStateChange and closes the menu; the combined
            // composable filters out same-state picks.
            LocationData.states.forEach { stateName ->
                DropdownMenuItem(
                    text = {
                        Text(
                            text = stateName,
                            fontWeight = if (stateName == selectedState) FontWeight.Bold else FontWeight.Normal,
                            color = if (stateName == selectedState) primaryNavy else textPrimary
                        )
                    },
                    onClick = {
                        onStateChange(stateName)
                        expanded = false
                    }
                )
            }
        }
    }
}

/**
 * Read-only dropdown listing the districts of the selected state.
 * The menu is only shown when the state has districts.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DistrictDropdownField(
    selectedState: String,
    selectedDistrict: String,
    onDistrictChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isError: Boolean = false,
    label: String = "District *",
    shape: RoundedCornerShape = RoundedCornerShape(12.dp)
) {
    // Menu-open flag for the district field, independent of the state field's flag.
    var expanded by remember { mutableStateOf(false) }

    // The district list is looked up again only when selectedState changes, not on every
    // recomposition.
    val districtOptions = remember(selectedState) {
        LocationData.getDistrictsForState(selectedState)
    }

    // With a blank state the label is replaced by a prompt, overriding any label the caller
    // passed. Both inputs are keys, so changing either recomputes it.
    val actualLabel = remember(selectedState, label) {
        if (selectedState.isBlank()) "District (Select State First)" else label
    }

    // The menu opens only when the flag is set, the field is enabled and there is at least one
    // option. An empty list therefore keeps the field closed and ignores taps.
    ExposedDropdownMenuBox(
        expanded = expanded && enabled && districtOptions.isNotEmpty(),
        onExpandedChange = {
            if (enabled && districtOptions.isNotEmpty()) {
                expanded = it
            }
        },
        modifier = modifier
    ) {
        // Unlike the enabled parameter alone, the text field is also disabled while selectedState
        // is blank. The disabled colours below then grey out its border, label, text and icons.
        OutlinedTextField(
            value = selectedDistrict,
            onValueChange = {},
            readOnly = true,
            enabled = enabled && selectedState.isNotBlank(),
            label = { Text(actualLabel, fontSize = 13.sp) },
            placeholder = { Text(if (selectedState.isBlank()) "Select State first" else "Select District", fontSize = 13.sp) },
            leadingIcon = {
                Icon(
                    imageVector = Icons.Default.LocationCity,
                    contentDescription = null,
                    tint = if (enabled && selectedState.isNotBlank()) primaryBlue else textMuted
                )
            },
            trailingIcon = {
                if (selectedState.isNotBlank()) {
                    // The dropdown arrow is drawn only once a state is chosen, so a blank-state
                    // field shows no affordance to open.
                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded && enabled)
                }
            },
            isError = isError,
            modifier = Modifier
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                .fillMaxWidth(),
            shape = shape,
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = primaryNavy,
                cursorColor = primaryNavy,
                focusedLabelColor = primaryNavy,
                disabledBorderColor = borderGray,
                disabledLabelColor = textMuted,
                disabledTextColor = textMuted,
                disabledLeadingIconColor = textMuted,
                disabledTrailingIconColor = textMuted
            )
        )

        // With no options the menu is not composed at all, which matches the expansion gate above.
        if (districtOptions.isNotEmpty()) {
            ExposedDropdownMenu(
                expanded = expanded && enabled,
                onDismissRequest = { expanded = false }
            ) {
                // The entry equal to selectedDistrict is highlighted. Clicking any entry reports
                // it, even when it equals the current district, and closes the menu.
                districtOptions.forEach { districtName ->
                    DropdownMenuItem(
                        text = {
                            Text(
                                text = districtName,
                                fontWeight = if (districtName == selectedDistrict) FontWeight.Bold else FontWeight.Normal,
                                color = if (districtName == selectedDistrict) primaryNavy else textPrimary
                            )
                        },
                        onClick = {
                            onDistrictChange(districtName)
                            expanded = false
                        }
                    )
                }
            }
        }
    }
}
