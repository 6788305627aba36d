package com.obtebex.naviginesdk;

/**
 * Filtering out unnecessary access points: those that are not real, fixed access points.
 */
public class FilterAP
{
    /**
     * @param ssidUpperCase network name, upper case
     * @param bssidUpperCase access point MAC address, upper case
     * @return false to drop the access point: a BSSID that is not six hex pairs, or a locally
     *         administered one (bit 0x02 of the first octet: phone hotspots, randomised addresses)
     */
    public static boolean filter(String ssidUpperCase, String bssidUpperCase)
    {
        if (bssidUpperCase == null || !bssidUpperCase.matches("[0-9A-F]{2}(:[0-9A-F]{2}){5}"))
            return false;
        int firstOctet = Integer.parseInt(bssidUpperCase.substring(0, 2), 16);
        return (firstOctet & 0x02) == 0;
    }
}
