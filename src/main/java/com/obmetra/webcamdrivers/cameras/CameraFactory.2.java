package com.obmetra.webcamdrivers.cameras;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CameraFactory
{
    static volatile CameraFactory g_singleton = null;

    ArrayList<CameraProviderInterface> m_listProviders = new ArrayList<>();
    HashMap<String, CameraProviderInterface> m_mapMakeModelProviders = new HashMap<>();
    Map<String, List<String>> _preCategorizedProviders = new HashMap<>();
    List<String> _preIpCams = new ArrayList<>();
    Set<String> _preIpCamCategories = new HashSet<>();
    List<String> _preWebCams = new ArrayList<>();
    Set<String> _preWebCamCategories = new HashSet<>();

    Map<String, String[]> _categorizedProviders;
    String[] _ipCamCategories;
    String[] _ipCameraMakeModels;
    String[] _webCameraMakeModels;
    String[] _webCamCategories;

    Map<String, String> _mapTypeToCompatibleType;
    String[] _arrSortedMakeModelsWithCompatibles;
    Map<String, String[]> _compatibleCategorizedProviders;
    String[] _compatibleIpCamCategories;

    void addProvider(CameraProviderInterface provider)
    {
        m_listProviders.add(provider);
        m_mapMakeModelProviders.put(provider.getCameraMakeModel(), provider);

        String category = provider.getCategory();
        // capability 2048 marks a web cam rather than an ip camera
        boolean bIsWebCam = provider.hasCapability(2048);
        if (bIsWebCam) {
            _preWebCams.add(provider.getCameraMakeModel());
            _preWebCamCategories.add(category);
        } else {
            _preIpCams.add(provider.getCameraMakeModel());
            _preIpCamCategories.add(category);
        }

        List<String> cams = _preCategorizedProviders.get(category);
        if (cams == null) {
            cams = new ArrayList<>();
            _preCategorizedProviders.put(category, cams);
        }
        cams.add(provider.getCameraMakeModel());

        // force the sorted arrays to be rebuilt
        _categorizedProviders = null;
    }

    void buildArrayLists()
    {
        if (_categorizedProviders == null) {
            String[] arrProviders;
            List<String> providers;

            _categorizedProviders = new HashMap<>();
            for (String category : _preCategorizedProviders.keySet()) {
                providers = _preCategorizedProviders.get(category);
                arrProviders = providers.toArray(new String[0]);
                Arrays.sort(arrProviders, String.CASE_INSENSITIVE_ORDER);
                _categorizedProviders.put(category, arrProviders);
            }
            Collections.sort(_preIpCams, String.CASE_INSENSITIVE_ORDER);
            _ipCameraMakeModels = _preIpCams.toArray(new String[0]);
            _ipCamCategories = _preIpCamCategories.toArray(new String[0]);
            Arrays.sort(_ipCamCategories, String.CASE_INSENSITIVE_ORDER);

            Collections.sort(_preWebCams, String.CASE_INSENSITIVE_ORDER);
            _webCameraMakeModels = _preWebCams.toArray(new String[0]);
            _webCamCategories = _preWebCamCategories.toArray(new String[0]);
            Arrays.sort(_webCamCategories, String.CASE_INSENSITIVE_ORDER);
        }
    }

    // returns list of all camera make models
    // bSelectWebCams = true, get web cam make models
    // bSelectWebCams = false, get ip camera make models
    public String[] getCameraMakeModels(boolean bSelectWebCams)
    {
        buildArrayLists();

        return bSelectWebCams ? _webCameraMakeModels : _ipCameraMakeModels;
    }

    // returns list of all of the categories that exist in the getCameraMakeModel list
    public String[] getCameraCategories(boolean bSelectWebCams)
    {
        buildArrayLists();

        return bSelectWebCams ? _webCamCategories : _ipCamCategories;
    }

    // returns list of all of the make models within a specific category
    public String[] getCategoryMakeModels(String category)
    {
        buildArrayLists();

        String[] output = _categorizedProviders.get(category);
        return output;
    }

    public CameraProviderInterface getProvider(String strCameraMakeModel)
    {
        CameraProviderInterface output = null;
        if (strCameraMakeModel != null) {
            output = m_mapMakeModelProviders.get(strCameraMakeModel);
        }
        return output;
    }

    public CameraInterface createCamera(Context context, String strCameraMakeModel, String strUrlRoot, String strUsername, String strPassword, String strCamInstance)
    {
        CameraInterface output = null;

        if (strCameraMakeModel != null) {
            CameraProviderInterface provider = getProvider(strCameraMakeModel);
            if (provider == null) {
                getSortedMakeModelsWithCompatibles();
                Map<String, String> mapTypeToCompatibleType = getMapTypeToCompatibleType();
                String strCompatibleType = mapTypeToCompatibleType != null ? mapTypeToCompatibleType.get(strCameraMakeModel) : null;
                if (strCompatibleType != null) {
                    provider = getProvider(strCompatibleType);
                    if (provider != null) {
                        strCameraMakeModel = strCompatibleType;
                    }
                }
            }
            if (provider != null) {
                if (context != null) {
                    context = context.getApplicationContext();
                }
                output = provider.createCamera(context, strCameraMakeModel, strUrlRoot, strUsername, strPassword, strCamInstance);
                if (output != null) {
                    output.setCamInstance(strCamInstance);
                }
            }
        }

        return output;
    }

    public String getWebCamLocationDescriptions()
    {
        String strLastCat = null;

        String[] arr = getSingleton().getCameraMakeModels(true);
        StringBuilder buf = new StringBuilder();

        int iStart;
        for(String item : arr)
        {
            iStart = item.indexOf(' ');
            iStart = item.indexOf(' ', iStart+1);
            String strCat = item.substring(0,iStart);
            if ( ! strCat.equals(strLastCat) ) { buf.append('\n').append(strCat).append(":\n"); }
            strLastCat = strCat;
            buf.append('\t').append(item.substring(iStart+1)).append('\n');
        }

        String strTemp = buf.toString();
        return strTemp;
    }

    public String getIpCamMakeModelDescriptions()
    {
        String[] arr = getSingleton().getCameraCategories(false);
        StringBuilder buf = new StringBuilder();

        for(String item : arr)
        {
            buf.append(item); buf.append('\n');
        }

        String strTemp = buf.toString();
        return strTemp;
    }

    public String[] getSortedMakeModelsWithCompatibles()
    {
        if (_arrSortedMakeModelsWithCompatibles == null) {
            buildArrayLists();

            synchronized (this) {
                if (_arrSortedMakeModelsWithCompatibles == null) {
                    ArrayList<String> listModelsCopy;
                    Map<String, List<String>> compatiblePreCategorizedProviders = new HashMap<>();
                    for (String strMake : _preCategorizedProviders.keySet()) {
                        List<String> listModels = _preCategorizedProviders.get(strMake);
                        listModelsCopy = new ArrayList<>(listModels);
                        compatiblePreCategorizedProviders.put(strMake, listModelsCopy);
                    }
                    Set<String> setCompatibleIpCamCategories = new HashSet<>(_preIpCamCategories);
                    ArrayList<String> arrMakeModels = new ArrayList<>();
                    for (String strMakeModel : getSingleton().getCameraMakeModels(false)) {
                        arrMakeModels.add(strMakeModel);
                    }

                    _mapTypeToCompatibleType = new HashMap<>();

                    List<String> cams;
                    for (CameraProviderInterface provider : m_listProviders) {
                        CameraProviderInterface.CompatibleMakeModel[] compatibleMakeModels = provider.getCompatibleMakeModels();
                        if (compatibleMakeModels != null) {
                            for (CameraProviderInterface.CompatibleMakeModel compatibleMakeMode : compatibleMakeModels) {
                                if (!_mapTypeToCompatibleType.containsKey(compatibleMakeMode._strMakeModel)) {
                                    cams = compatiblePreCategorizedProviders.get(compatibleMakeMode._strMake);
                                    if (cams == null) {
                                        cams = new ArrayList<>();
                                        compatiblePreCategorizedProviders.put(compatibleMakeMode._strMake, cams);
                                    }
                                    cams.add(compatibleMakeMode._strMakeModel);
                                    setCompatibleIpCamCategories.add(compatibleMakeMode._strMake);
                                    arrMakeModels.add(compatibleMakeMode._strMakeModel);
                                    _mapTypeToCompatibleType.put(compatibleMakeMode._strMakeModel, compatibleMakeMode._strMakeModelCompatible);
                                }
                            }
                        }
                    }
                    Collections.sort(arrMakeModels, String.CASE_INSENSITIVE_ORDER);
                    _arrSortedMakeModelsWithCompatibles = arrMakeModels.toArray(new String[0]);

                    String[] arrProviders;
                    List<String> providers;

                    _compatibleCategorizedProviders = new HashMap<>();
                    for (String category : compatiblePreCategorizedProviders.keySet()) {
                        providers = compatiblePreCategorizedProviders.get(category);
                        arrProviders = providers.toArray(new String[0]);
                        Arrays.sort(arrProviders, String.CASE_INSENSITIVE_ORDER);
                        _compatibleCategorizedProviders.put(category, arrProviders);
                    }
                    _compatibleIpCamCategories = setCompatibleIpCamCategories.toArray(new String[0]);
                    Arrays.sort(_compatibleIpCamCategories, String.CASE_INSENSITIVE_ORDER);

                }
            }
        }
        return _arrSortedMakeModelsWithCompatibles;
    }

    public Map<String, String> getMapTypeToCompatibleType()
    {
        return _mapTypeToCompatibleType;
    }

    public String[] getCompatibleCameraCategories()
    {
        getSortedMakeModelsWithCompatibles();
        return _compatibleIpCamCategories;
    }

    public String[] getCompatibleCategoryMakeModels(String category)
    {
        getSortedMakeModelsWithCompatibles();

        String[] output = _compatibleCategorizedProviders.get(category);
        return output;
    }

    public String getIpCamMakeModelDescriptionsWithCapabilities()
    {
        String[] arrMakeModels = getSortedMakeModelsWithCompatibles();

        StringBuilder buf = new StringBuilder();

        String strName;
        for(String item : arrMakeModels)
        {
            buf.append("<tr>");
            strName = item;
            CameraProviderInterface provider = getSingleton().getProvider(item);
            if (provider != null && provider.getCategory().equals(" Unknown Brand")) {
                strName = "(" + provider.getCategory().trim() + ") " + item.trim();
            }
            buf.append("<td>" + strName.trim() + "</td>");
            if (provider == null) {
                buf.append("<td colspan=6>compatible with '");
                String strCompatibleType = _mapTypeToCompatibleType.get(item);
                strName = strCompatibleType;
                provider = getSingleton().getProvider(strCompatibleType);
                if (provider != null && provider.getCategory().equals(" Unknown Brand")) {
                    strName = "(" + provider.getCategory().trim() + ") " + strName.trim();
                }
                buf.append(strName.trim());
                buf.append("'</td>");
            } else {
                if ( provider.hasCapability(8) ) buf.append("<td>PTZ</td>"); else buf.append("<td>&nbsp;</td>");
                if ( provider.hasCapability(4) ) buf.append("<td>Presets</td>"); else buf.append("<td>&nbsp;</td>");
                if ( provider.hasCapability(512) ) buf.append("<td>Relay</td>"); else buf.append("<td>&nbsp;</td>");
                if ( provider.hasCapability(4096) ) buf.append("<td>Listen</td>"); else buf.append("<td>&nbsp;</td>");
                if ( provider.hasCapability(16384) ) buf.append("<td>Talk</td>"); else buf.append("<td>&nbsp;</td>");
                if ( provider.hasCapability(16) && provider.isDvr() ) buf.append("<td>DVR</td>"); else buf.append("<td>&nbsp;</td>");
                buf.append("</tr>\n");
            }
        }

        String strTemp = buf.toString();
        return strTemp;
    }


    public static CameraFactory getSingleton()
    {
        if (null == g_singleton) {
            synchronized (CameraFactory.class) {
                if (null == g_singleton) {
                    g_singleton = new CameraFactory();
                }
            }
        }
        return g_singleton;
    }

}
