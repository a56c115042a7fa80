/*
 * Lists BicultLocation entries in a RecyclerView, one row per location showing its name, and
 * passes a tapped row's location to the callback given at construction. Replacing the addresses
 * list redraws every row.
 */
package de.cydenor.bicult.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.cydenor.bicult.R
import de.cydenor.bicult.extensions.inflate
import de.cydenor.bicult.models.BicultLocation

class AddressAdapter(private val clickListener: (BicultLocation) -> Unit) :
    RecyclerView.Adapter<AddressAdapter.AddressViewHolder>() {

    var addresses: List<BicultLocation> = emptyList()
        set(value) {
            field = value
            // Full refresh, since no diff is computed; without it the rows keep showing the old
            // data.
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddressViewHolder =
        AddressViewHolder(parent.inflate(R.layout.listitem_address, attachToRoot = false), clickListener)

    override fun onBindViewHolder(holder: AddressViewHolder, position: Int) {
        holder.bind(addresses[position])
    }

    override fun getItemCount(): Int = addresses.size


    inner class AddressViewHolder(itemView: View, private val clickListener: (BicultLocation) -> Unit) :
        RecyclerView.ViewHolder(itemView) {

        fun bind(address: BicultLocation) {
            itemView.findViewById<TextView>(R.id.listItem_address_cityName).text = address.name
            // Set on each bind, so a recycled row reports its current location rather than the one
            // it first showed.
            itemView.setOnClickListener { clickListener(address) }
        }
    }
}
