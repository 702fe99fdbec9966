/*
 * Keeps the one registry of camera providers. The constructor registers each provider object
 * through addProvider, which files it into a lookup map keyed by its make-model string, into a
 * web-cam or ip-camera list, and into a per-category list. The public getters hand out arrays
 * sorted case-insensitively, built lazily from those lists by buildArrayLists. A second lazy
 * build, getSortedMakeModelsWithCompatibles, merges in alternate make-model names that providers
 * declare as compatible and maps each one to the make-model that really serves it. createCamera
 * resolves a make-model string, either directly or through that mapping, and asks the matching
 * provider for a camera. All shared state lives on the instance returned by getSingleton; the
 * plain sorted arrays are rebuilt whenever a registration clears them, while the compatible arrays
 * are built once.
 */
package com.obmetra.webcamdrivers.cameras;

import com.obmetra.webcamdrivers.cameras.impl.Camera1KingH361;
import com.obmetra.webcamdrivers.cameras.impl.Camera2nHeliosIp;
import com.obmetra.webcamdrivers.cameras.impl.Camera3xLogicVigilServer;
import com.obmetra.webcamdrivers.cameras.impl.Camera4uCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraAbelCamWebCamServer;
import com.obmetra.webcamdrivers.cameras.impl.CameraActi;
import com.obmetra.webcamdrivers.cameras.impl.CameraAgileMeshG2;
import com.obmetra.webcamdrivers.cameras.impl.CameraAirliveBu3025;
import com.obmetra.webcamdrivers.cameras.impl.CameraAlinkingAlcSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraAlinkingSx071VideoServer;
import com.obmetra.webcamdrivers.cameras.impl.CameraAndroidWebCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraAnxinMjpeg;
import com.obmetra.webcamdrivers.cameras.impl.CameraAonWbc9001;
import com.obmetra.webcamdrivers.cameras.impl.CameraApcNetbotz;
import com.obmetra.webcamdrivers.cameras.impl.CameraApexisApmH804Ws;
import com.obmetra.webcamdrivers.cameras.impl.CameraAposonicAS0401R23;
import com.obmetra.webcamdrivers.cameras.impl.CameraApproDvr3016;
import com.obmetra.webcamdrivers.cameras.impl.CameraApproLc74xx;
import com.obmetra.webcamdrivers.cameras.impl.CameraApproVsSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraArecontAvSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraArgusSurveillanceDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraArtecoNvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraAsip7000emSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvTech7xxSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvTechServer2;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvermediaEbEhSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvermediaNvSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvermediaSebMobile;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvigilonHdH264;
import com.obmetra.webcamdrivers.cameras.impl.CameraAviosys9000n9100Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraAviosys9100B;
import com.obmetra.webcamdrivers.cameras.impl.CameraAviosys9360;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvsSysMpix2;
import com.obmetra.webcamdrivers.cameras.impl.CameraAxis;
import com.obmetra.webcamdrivers.cameras.impl.CameraAxis2400Server;
import com.obmetra.webcamdrivers.cameras.impl.CameraAxis241Server;
import com.obmetra.webcamdrivers.cameras.impl.CameraAxisCameraStation;
import com.obmetra.webcamdrivers.cameras.impl.CameraAxisCompanionDomeV;
import com.obmetra.webcamdrivers.cameras.impl.CameraAxisMSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraBlueIris3;
import com.obmetra.webcamdrivers.cameras.impl.CameraBoschDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraBoschIpCamera;
import com.obmetra.webcamdrivers.cameras.impl.CameraBoschVjtNvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraBreakFeed;
import com.obmetra.webcamdrivers.cameras.impl.CameraBrickComIpCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraBvusaDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraBwaDiRexProDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraCanonSharedCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraCellinxNVSIPCamera;
import com.obmetra.webcamdrivers.cameras.impl.CameraChildrenView;
import com.obmetra.webcamdrivers.cameras.impl.CameraChubbDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraCip06Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraCiscoCivsIpc2611;
import com.obmetra.webcamdrivers.cameras.impl.CameraCiscoVc240;
import com.obmetra.webcamdrivers.cameras.impl.CameraCloudSpyCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraCoho3960Hd;
import com.obmetra.webcamdrivers.cameras.impl.CameraCompro;
import com.obmetra.webcamdrivers.cameras.impl.CameraCynixIvs100;
import com.obmetra.webcamdrivers.cameras.impl.CameraDLinkDcs6010;
import com.obmetra.webcamdrivers.cameras.impl.CameraDLinkDcs960;
import com.obmetra.webcamdrivers.cameras.impl.CameraDigieverDsDigistorNvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraDigitalEyeDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraDigitalWatchdogIV3377Wtir;
import com.obmetra.webcamdrivers.cameras.impl.CameraDlinkDcs2121Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraDlinkDcs2230;
import com.obmetra.webcamdrivers.cameras.impl.CameraDlinkDcs2kTo5kSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraDlinkDcs3110;
import com.obmetra.webcamdrivers.cameras.impl.CameraDlinkDcs5610;
import com.obmetra.webcamdrivers.cameras.impl.CameraDlinkDcs900to1kSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraDlinkDcs950Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraDoorBird;
import com.obmetra.webcamdrivers.cameras.impl.CameraDropcamWebsite;
import com.obmetra.webcamdrivers.cameras.impl.CameraEasyNF2611B;
import com.obmetra.webcamdrivers.cameras.impl.CameraEdimax1510;
import com.obmetra.webcamdrivers.cameras.impl.CameraEdimaxIC3010;
import com.obmetra.webcamdrivers.cameras.impl.CameraElmoPtc200Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraElmoPtc400Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraEneoNld1401;
import com.obmetra.webcamdrivers.cameras.impl.CameraEtrovisionEv3000;
import com.obmetra.webcamdrivers.cameras.impl.CameraEtrovisionEv8580;
import com.obmetra.webcamdrivers.cameras.impl.CameraEtrovisionEvXx5x;
import com.obmetra.webcamdrivers.cameras.impl.CameraEverfocusEcorDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraEverfocusEdsrSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraEvoCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraExacqVisionDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraExelonSt4Dvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraEyemaxHx08Dvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraEzSyscomPcCardDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraFalconLxDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraFixThatFeed;
import com.obmetra.webcamdrivers.cameras.impl.CameraFlexWatch;
import com.obmetra.webcamdrivers.cameras.impl.CameraFlickrFeed;
import com.obmetra.webcamdrivers.cameras.impl.CameraFoodTecSolutions;
import com.obmetra.webcamdrivers.cameras.impl.CameraFoscam9805;
import com.obmetra.webcamdrivers.cameras.impl.CameraFoscam9805Rtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraFoscam9821;
import com.obmetra.webcamdrivers.cameras.impl.CameraFoscamFiSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraFritzCamApp;
import com.obmetra.webcamdrivers.cameras.impl.CameraGadspotGs9404;
import com.obmetra.webcamdrivers.cameras.impl.CameraGadspotN1000;
import com.obmetra.webcamdrivers.cameras.impl.CameraGadspotNc1200Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraGeDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraGenericUrlImage;
import com.obmetra.webcamdrivers.cameras.impl.CameraGenius300R;
import com.obmetra.webcamdrivers.cameras.impl.CameraGoscamDigitusSwann;
import com.obmetra.webcamdrivers.cameras.impl.CameraGrandstreamIpCamera;
import com.obmetra.webcamdrivers.cameras.impl.CameraGrandstreamIpCamera2;
import com.obmetra.webcamdrivers.cameras.impl.CameraGrandstreamVideoServer;
import com.obmetra.webcamdrivers.cameras.impl.CameraGrandtecWifiCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraHamaEdimax7001;
import com.obmetra.webcamdrivers.cameras.impl.CameraHamaEdimaxLogilink;
import com.obmetra.webcamdrivers.cameras.impl.CameraHawkingTechHnc230;
import com.obmetra.webcamdrivers.cameras.impl.CameraHawkingTechHnc300n320Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraHawkingTechNc200n220Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraHeiTelServer;
import com.obmetra.webcamdrivers.cameras.impl.CameraHesavisionTcn20Bm;
import com.obmetra.webcamdrivers.cameras.impl.CameraHgcCloudNvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraHikvisionDs2Cd8153Fe;
import com.obmetra.webcamdrivers.cameras.impl.CameraHikvisionDs2Cd8153FeNvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraHr04Dvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraHr04Dvr2;
import com.obmetra.webcamdrivers.cameras.impl.CameraHsScb405Ip;
import com.obmetra.webcamdrivers.cameras.impl.CameraHungtek;
import com.obmetra.webcamdrivers.cameras.impl.CameraHuntHwsDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraHupervision4000;
import com.obmetra.webcamdrivers.cameras.impl.CameraICAMView2;
import com.obmetra.webcamdrivers.cameras.impl.CameraICanTekICanView;
import com.obmetra.webcamdrivers.cameras.impl.CameraICanTekMyDvrISeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraICatcherConsole;
import com.obmetra.webcamdrivers.cameras.impl.CameraIDvr4000;
import com.obmetra.webcamdrivers.cameras.impl.CameraISmartZonC8001DN2;
import com.obmetra.webcamdrivers.cameras.impl.CameraISpy;
import com.obmetra.webcamdrivers.cameras.impl.CameraITechDigitalI2i;
import com.obmetra.webcamdrivers.cameras.impl.CameraIView42;
import com.obmetra.webcamdrivers.cameras.impl.CameraIViewPcCardDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraIVigiloSmartcam;
import com.obmetra.webcamdrivers.cameras.impl.CameraIcyBoxIbCam200x;
import com.obmetra.webcamdrivers.cameras.impl.CameraIdsSecurityVseCamera;
import com.obmetra.webcamdrivers.cameras.impl.CameraImogenKerbyCamera;
import com.obmetra.webcamdrivers.cameras.impl.CameraInesunIns360;
import com.obmetra.webcamdrivers.cameras.impl.CameraIntegraWebEye;
import com.obmetra.webcamdrivers.cameras.impl.CameraIntellinet;
import com.obmetra.webcamdrivers.cameras.impl.CameraIntellinetMvw100;
import com.obmetra.webcamdrivers.cameras.impl.CameraInternetEyeIpCamera;
import com.obmetra.webcamdrivers.cameras.impl.CameraIpCamForIos;
import com.obmetra.webcamdrivers.cameras.impl.CameraIpCamSensticForIos;
import com.obmetra.webcamdrivers.cameras.impl.CameraIpCamViewerServer;
import com.obmetra.webcamdrivers.cameras.impl.CameraIpCameraForIos;
import com.obmetra.webcamdrivers.cameras.impl.CameraIpcNdr809;
import com.obmetra.webcamdrivers.cameras.impl.CameraIps9xx;
import com.obmetra.webcamdrivers.cameras.impl.CameraItxKmwSpes01;
import com.obmetra.webcamdrivers.cameras.impl.CameraJdldsCore;
import com.obmetra.webcamdrivers.cameras.impl.CameraJvcEverio;
import com.obmetra.webcamdrivers.cameras.impl.CameraJvcVnSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraKkMoonIpg7820;
import com.obmetra.webcamdrivers.cameras.impl.CameraKodicom4400Diginet;
import com.obmetra.webcamdrivers.cameras.impl.CameraKsenosVmsMobile;
import com.obmetra.webcamdrivers.cameras.impl.CameraLevelOne0030;
import com.obmetra.webcamdrivers.cameras.impl.CameraLevelOneCameraServer;
import com.obmetra.webcamdrivers.cameras.impl.CameraLevelOneFcs3091;
import com.obmetra.webcamdrivers.cameras.impl.CameraLevelOneType5;
import com.obmetra.webcamdrivers.cameras.impl.CameraLinksysWvc54GSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraLorexLNxSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraLorexLnz4001;
import com.obmetra.webcamdrivers.cameras.impl.CameraMammothTechH264DvrCard;
import com.obmetra.webcamdrivers.cameras.impl.CameraMarmitekRobocam21;
import com.obmetra.webcamdrivers.cameras.impl.CameraMayGionIpCamera;
import com.obmetra.webcamdrivers.cameras.impl.CameraMeritDvr3xxNdr1xx;
import com.obmetra.webcamdrivers.cameras.impl.CameraMeritHdCamera;
import com.obmetra.webcamdrivers.cameras.impl.CameraMeritLilinPdr400;
import com.obmetra.webcamdrivers.cameras.impl.CameraMesaDvhDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraMessoaNcr870;
import com.obmetra.webcamdrivers.cameras.impl.CameraMessoaNdf831;
import com.obmetra.webcamdrivers.cameras.impl.CameraMessoaNic836;
import com.obmetra.webcamdrivers.cameras.impl.CameraMicronetSp5523W;
import com.obmetra.webcamdrivers.cameras.impl.CameraMicrosevenM7Dvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraMilesightBSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraMilesightSpeedDome;
import com.obmetra.webcamdrivers.cameras.impl.CameraMobotixMSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraNeugentLPmjpeg;
import com.obmetra.webcamdrivers.cameras.impl.CameraNuSpectraType2;
import com.obmetra.webcamdrivers.cameras.impl.CameraNuSpectraType3;
import com.obmetra.webcamdrivers.cameras.impl.CameraNuuoDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraNuvicoEdDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraNvs900H;
import com.obmetra.webcamdrivers.cameras.impl.CameraOnvif;
import com.obmetra.webcamdrivers.cameras.impl.CameraOpenEyeESeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraOpenEyeIDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraOritePt300;
import com.obmetra.webcamdrivers.cameras.impl.CameraPanasonicBbDirectPtz;
import com.obmetra.webcamdrivers.cameras.impl.CameraPanasonicBlKxSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraPanasonicWjHd220;
import com.obmetra.webcamdrivers.cameras.impl.CameraPanasonicWjHd500;
import com.obmetra.webcamdrivers.cameras.impl.CameraPanasonicWjNd400;
import com.obmetra.webcamdrivers.cameras.impl.CameraPanasonicWjNt304;
import com.obmetra.webcamdrivers.cameras.impl.CameraPanasonicWvNp240;
import com.obmetra.webcamdrivers.cameras.impl.CameraPanasonicWvSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraPelcoNetWithMatrixSwitcher;
import com.obmetra.webcamdrivers.cameras.impl.CameraPelcoNetWithSpectra;
import com.obmetra.webcamdrivers.cameras.impl.CameraPelcoSpectraIvIpCamera;
import com.obmetra.webcamdrivers.cameras.impl.CameraPelcoSpectraIvIpCamera2;
import com.obmetra.webcamdrivers.cameras.impl.CameraPiczel350x;
import com.obmetra.webcamdrivers.cameras.impl.CameraPixord1xx2xxSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraPixordServerSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraPlanetIcaHm230;
import com.obmetra.webcamdrivers.cameras.impl.CameraPlanexCsTx04;
import com.obmetra.webcamdrivers.cameras.impl.CameraPlustekSlim240Nvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraPowerTelecommJupiter;
import com.obmetra.webcamdrivers.cameras.impl.CameraProTalkPTDoor01Cav;
import com.obmetra.webcamdrivers.cameras.impl.CameraProbePtiH2100;
import com.obmetra.webcamdrivers.cameras.impl.CameraQSeeQsws04;
import com.obmetra.webcamdrivers.cameras.impl.CameraQnapQvrPro;
import com.obmetra.webcamdrivers.cameras.impl.CameraRaspberryRPiCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraRaspberryRPiMotion;
import com.obmetra.webcamdrivers.cameras.impl.CameraRemoteEyesDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraRemoteSight;
import com.obmetra.webcamdrivers.cameras.impl.CameraReolinkC2;
import com.obmetra.webcamdrivers.cameras.impl.CameraRifatronMmDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraRimax7200;
import com.obmetra.webcamdrivers.cameras.impl.CameraSamsung;
import com.obmetra.webcamdrivers.cameras.impl.CameraSamsung2;
import com.obmetra.webcamdrivers.cameras.impl.CameraSamsung2VideoPort;
import com.obmetra.webcamdrivers.cameras.impl.CameraSamsungSmartCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraSamsungSmeDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraSamsungSnb6004;
import com.obmetra.webcamdrivers.cameras.impl.CameraSamsungSnc550;
import com.obmetra.webcamdrivers.cameras.impl.CameraSamsungStw;
import com.obmetra.webcamdrivers.cameras.impl.CameraSharx;
import com.obmetra.webcamdrivers.cameras.impl.CameraShixin109HRtsp;
import com.obmetra.webcamdrivers.cameras.impl.CameraSony;
import com.obmetra.webcamdrivers.cameras.impl.CameraSonyRz30;
import com.obmetra.webcamdrivers.cameras.impl.CameraSuperCircuitsBlkIps101;
import com.obmetra.webcamdrivers.cameras.impl.CameraSynologySurveillanceStation;
import com.obmetra.webcamdrivers.cameras.impl.CameraSynologySurveillanceStation8;
import com.obmetra.webcamdrivers.cameras.impl.CameraSynologySurveillanceStationApi;
import com.obmetra.webcamdrivers.cameras.impl.CameraTalosIPCameraH264;
import com.obmetra.webcamdrivers.cameras.impl.CameraTalosIPCameraH264LivestreamVideo;
import com.obmetra.webcamdrivers.cameras.impl.CameraTecVozJpegDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraTechviewQc3860;
import com.obmetra.webcamdrivers.cameras.impl.CameraTelesteMpxSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraTenvis3915w2015;
import com.obmetra.webcamdrivers.cameras.impl.CameraTenvisIpRobot3;
import com.obmetra.webcamdrivers.cameras.impl.CameraTenvisJpt3815w2013;
import com.obmetra.webcamdrivers.cameras.impl.CameraTenvisMini;
import com.obmetra.webcamdrivers.cameras.impl.CameraTimhilloneH264WebCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraTinyCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraTomTechNyx;
import com.obmetra.webcamdrivers.cameras.impl.CameraTomTechXQ;
import com.obmetra.webcamdrivers.cameras.impl.CameraToshibaIkWp41A;
import com.obmetra.webcamdrivers.cameras.impl.CameraToshibaWb01a11a;
import com.obmetra.webcamdrivers.cameras.impl.CameraToshibaWb15a21a;
import com.obmetra.webcamdrivers.cameras.impl.CameraTpLinkNc200;
import com.obmetra.webcamdrivers.cameras.impl.CameraTpLinkNc230;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsBelgium;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsCanada;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsFrance;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsGeneric;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsUsAk;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsUsMa;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsUsMd;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsUsMo;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsUsMt;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsUsNy;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsUsOk;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsUsTn;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrafficCamsUsTx;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrekAiBall;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrendNetIp100n200Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrendNetIp110;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrendNetIp201Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrendNetIp301Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrendNetIp410n422Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrendnetTvip310;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrueHDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraTsmCctvDvrH800;
import com.obmetra.webcamdrivers.cameras.impl.CameraTwitterFeed;
import com.obmetra.webcamdrivers.cameras.impl.CameraUbiquitiAirCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraUbiquitiUniFiMicro;
import com.obmetra.webcamdrivers.cameras.impl.CameraUbiquitiUniVideo;
import com.obmetra.webcamdrivers.cameras.impl.CameraUbiquitiUniVideoNvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraUnitekUdrDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraUniviewNvr304;
import com.obmetra.webcamdrivers.cameras.impl.CameraUnknown8204Dvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraUnknownDvr9108Bweb;
import com.obmetra.webcamdrivers.cameras.impl.CameraUnknownIpq1658X;
import com.obmetra.webcamdrivers.cameras.impl.CameraUnknownJa7216nc;
import com.obmetra.webcamdrivers.cameras.impl.CameraUnknownPtcam18;
import com.obmetra.webcamdrivers.cameras.impl.CameraUtissPcDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraVeoVidiOriteSweex;
import com.obmetra.webcamdrivers.cameras.impl.CameraVideoIQRialtoEncoder;
import com.obmetra.webcamdrivers.cameras.impl.CameraVideoIQiCvrHd;
import com.obmetra.webcamdrivers.cameras.impl.CameraVideoInsight;
import com.obmetra.webcamdrivers.cameras.impl.CameraVilarOpticamIpSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraVisionGs;
import com.obmetra.webcamdrivers.cameras.impl.CameraVisionhitechVn6;
import com.obmetra.webcamdrivers.cameras.impl.CameraVisualintHD;
import com.obmetra.webcamdrivers.cameras.impl.CameraVivotek7000Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraVivotek8000Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraVivotekPt3112n3122Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraVivotekPz71x1;
import com.obmetra.webcamdrivers.cameras.impl.CameraVivotekSt7501;
import com.obmetra.webcamdrivers.cameras.impl.CameraVivotekTc5333;
import com.obmetra.webcamdrivers.cameras.impl.CameraVivotekVs8401;
import com.obmetra.webcamdrivers.cameras.impl.CameraVivotekVt2000n3000n6000Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraVponDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraVstarcamH6837;
import com.obmetra.webcamdrivers.cameras.impl.CameraVstarcamH6837V2FoscamClone;
import com.obmetra.webcamdrivers.cameras.impl.CameraVstarcamH6837VcH264;
import com.obmetra.webcamdrivers.cameras.impl.CameraVstarcamH6837v2Min;
import com.obmetra.webcamdrivers.cameras.impl.CameraWebDiginet5;
import com.obmetra.webcamdrivers.cameras.impl.CameraWebcamXp;
import com.obmetra.webcamdrivers.cameras.impl.CameraWisonA5P201;
import com.obmetra.webcamdrivers.cameras.impl.CameraWodseeWip200Ptd;
import com.obmetra.webcamdrivers.cameras.impl.CameraXiaomiDafangHacks;
import com.obmetra.webcamdrivers.cameras.impl.CameraXtsNvr16;
import com.obmetra.webcamdrivers.cameras.impl.CameraYCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraYawCam;
import com.obmetra.webcamdrivers.cameras.impl.CameraZavioB7210;
import com.obmetra.webcamdrivers.cameras.impl.CameraZoneTriggerWebcam;
import com.obmetra.webcamdrivers.cameras.impl.CameraZoneminder;
import com.obmetra.webcamdrivers.cameras.impl.CameraZoneminderApi;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registration happens only in the protected constructor through the package-private addProvider,
 * so code outside this package cannot add providers and only reads arrays derived from the fixed
 * set. Every method that produces arrays builds them lazily on first use instead of during
 * construction.
 */
public class CameraFactory {
	

	// when set, the "Traffic Cams US,VA" and "Traffic Cams US,NV" providers are not registered
	public static boolean g_bIgnoreTL = true;

	

	/**
	 * Written once by getSingleton under a class lock with double-checked locking. Because the
	 * field is volatile, a thread that reads it as non-null also sees the fully constructed
	 * factory and all the collections its constructor filled.
	 */
	static volatile CameraFactory g_singleton;
	/**
	 * Stays null until getSortedMakeModelsWithCompatibles first runs, and that null test doubles
	 * as the "already built" flag. It holds the ip-camera make-models plus every compatible
	 * alternate name, sorted case-insensitively. Web cams are never included.
	 */
	String[] _arrSortedMakeModelsWithCompatibles;
	/**
	 * A null value means the plain arrays are stale. addProvider sets it to null, and
	 * buildArrayLists rebuilds this map and the four plain arrays when it sees null. Each value is
	 * a sorted array of the make-models filed under one category, covering web-cam and ip-camera
	 * categories alike.
	 */
	Map<String, String[]> _categorizedProviders;
	/**
	 * Same shape as _categorizedProviders, but each category's array also holds the compatible
	 * alternate names filed under that category. It is built once, together with
	 * _arrSortedMakeModelsWithCompatibles, and a later registration does not rebuild it.
	 */
	Map<String, String[]> _compatibleCategorizedProviders;
	/**
	 * The ip-camera categories plus every category named by a compatible alternate, each once,
	 * sorted case-insensitively.
	 */
	String[] _compatibleIpCamCategories;
	/**
	 * Sorted ip-camera categories, each once, because they come from the _preIpCamCategories set.
	 */
	String[] _ipCamCategories;
	/**
	 * Sorted snapshot of _preIpCams taken by buildArrayLists. It is returned to callers as is.
	 */
	String[] _ipCameraMakeModels;
	/**
	 * Maps a compatible alternate name to the registered make-model that serves it. When several
	 * providers declare the same alternate name, the first provider in registration order wins. It
	 * is null until getSortedMakeModelsWithCompatibles runs, which is why createCamera triggers
	 * that build before reading it.
	 */
	Map<String, String> _mapTypeToCompatibleType;
	/**
	 * Sorted web-cam categories, each once, taken from the _preWebCamCategories set.
	 */
	String[] _webCamCategories;
	/**
	 * Sorted snapshot of _preWebCams, returned to callers as is.
	 */
	String[] _webCameraMakeModels;
	/**
	 * Every registered provider in constructor order, including one whose make-model repeats an
	 * earlier one. getSortedMakeModelsWithCompatibles walks this list, so the order of
	 * registration decides which provider owns a shared compatible name.
	 */
	ArrayList<CameraProviderInterface> m_listProviders = new ArrayList<CameraProviderInterface>();
	/**
	 * Keyed by the exact make-model string, case and spaces included. put replaces an existing
	 * entry, so if a make-model is registered twice, the later provider is the one found by
	 * getProvider.
	 */
	HashMap<String, CameraProviderInterface> m_mapMakeModelProviders = new HashMap<String, CameraProviderInterface>();
	/**
	 * Category to make-models in registration order, unsorted. It is the source that
	 * buildArrayLists copies and sorts, and the starting point that
	 * getSortedMakeModelsWithCompatibles copies before adding compatible names.
	 */
	Map<String, List<String>> _preCategorizedProviders = new HashMap<String, List<String>>();
	/**
	 * ip-camera make-models. buildArrayLists sorts this list in place, and later additions are
	 * appended unsorted until the next build.
	 */
	List<String> _preIpCams = new ArrayList<String>();
	/**
	 * Collects ip-camera categories. As a set it keeps each category once, however many providers
	 * share it.
	 */
	Set<String> _preIpCamCategories = new HashSet<String>();
	/**
	 * Web-cam make-models, the counterpart of _preIpCams. buildArrayLists also sorts this list in
	 * place.
	 */
	List<String> _preWebCams = new ArrayList<String>();
	/**
	 * Collects web-cam categories, each kept once.
	 */
	Set<String> _preWebCamCategories = new HashSet<String>();

	/**
	 * Registers every provider in one pass, which makes constructing the factory costly;
	 * getSingleton therefore runs it only once. A provider constructor that throws aborts the
	 * whole construction, so getSingleton leaves g_singleton null and the next call tries again.
	 */
	protected CameraFactory() {
		// Each call builds a fresh provider object. One provider class registered under three
		// model strings therefore yields three objects and three map keys; they share behaviour,
		// but nothing in this factory links them.
		addProvider(new CameraPanasonicBlKxSeries.CameraProvider("Panasonic", "Panasonic BB Series"));
		addProvider(new CameraPanasonicBlKxSeries.CameraProvider("Panasonic", "Panasonic BL Series"));
		addProvider(new CameraPanasonicBlKxSeries.CameraProvider("Panasonic", "Panasonic KX Series"));
		
		// The grouping in this constructor only aids reading. Every array handed out is sorted in
		// buildArrayLists, so moving a line changes nothing shown to users, except where two
		// providers declare the same compatible name: there the earlier one in m_listProviders
		// wins.
		addProvider(new CameraAxis.CameraProvider("Axis", "Axis Web Cam"));
		addProvider(new CameraAxis2400Server.CameraProvider("Axis", "Axis 2400 Server Series"));
		addProvider(new CameraSony.CameraProvider("Sony", "Sony Web Cam"));
		
		// The first argument changes independently of the provider class, so several makes can
		// share one implementation. Which string the provider reports as its category is decided
		// inside the provider class, not here.
		addProvider(new CameraDlinkDcs900to1kSeries.CameraProvider("DLink", "DLink DCS-900 Series"));
		addProvider(new CameraDlinkDcs900to1kSeries.CameraProvider("DLink", "DLink DCS-920 Series"));
		addProvider(new CameraDlinkDcs900to1kSeries.CameraProvider("DLink", "DLink DCS-1000 Series"));
		addProvider(new CameraDlinkDcs900to1kSeries.CameraProvider("Conceptronic", "Conceptronic C54NETCAM"));
		addProvider(new CameraDlinkDcs900to1kSeries.CameraProvider("Elro", "Elro C800"));

		addProvider(new CameraMarmitekRobocam21.CameraProvider("Conceptronic", "Conceptronic C54NETCAM2"));
		addProvider(new CameraMarmitekRobocam21.CameraProvider("Marmitek", "Marmitek IP RoboCam 21"));
		addProvider(new CameraMarmitekRobocam21.CameraProvider("Airlink", "Airlink AICN500 Series"));
		addProvider(new CameraMarmitekRobocam21.CameraProvider("Airlink", "Airlink SkyIPCam 747 Series"));
		addProvider(new CameraMarmitekRobocam21.CameraProvider("A-Link", "A-Link IPC1"));
		addProvider(new CameraMarmitekRobocam21.CameraProvider("A-Link", "A-Link IPC2"));
		addProvider(new CameraMarmitekRobocam21.CameraProvider("Swann", "Swann IP-3G ConnectCam 1000"));
		
		addProvider(new CameraDlinkDcs950Series.CameraProvider("DLink", "DLink DCS-950 Series"));
		addProvider(new CameraDlinkDcs950Series.CameraProvider("Digitus", "Digitus DN-16030"));
		
		addProvider(new CameraDlinkDcs2kTo5kSeries.CameraProvider("DLink", "DLink DVS-301 Series"));
		addProvider(new CameraDlinkDcs2kTo5kSeries.CameraProvider("DLink", "DLink DCS-2000 Series"));
		addProvider(new CameraDlinkDcs2kTo5kSeries.CameraProvider("DLink", "DLink DCS-2100 Series"));
		addProvider(new CameraDlinkDcs2kTo5kSeries.CameraProvider("DLink", "DLink DCS-2120 Series"));
		addProvider(new CameraDlinkDcs2kTo5kSeries.CameraProvider("DLink", "DLink DCS-3220 Series"));
		addProvider(new CameraDlinkDcs2kTo5kSeries.CameraProvider("DLink", "DLink DCS-3420 Series"));
		addProvider(new CameraDlinkDcs2kTo5kSeries.CameraProvider("DLink", "DLink DCS-5220 v2"));
		addProvider(new CameraDlinkDcs2kTo5kSeries.CameraProvider("DLink", "DLink DCS-5300 Series"));
		addProvider(new CameraDlinkDcs2kTo5kSeries.CameraProvider("DLink", "DLink DCS-6620 Series"));
		
		addProvider(new CameraLinksysWvc54GSeries.CameraProvider("Linksys", "Linksys WVC54G Series"));
		
		
		// Neighbouring lines can use different provider classes with the same first argument. When
		// the categories the providers report are equal, addProvider files both into one category
		// list, whatever their class.
		addProvider(new CameraTrendNetIp100n200Series.CameraProvider("Airlink", "Airlink AIC250 Series"));
		addProvider(new CameraTrendNetIp301Series.CameraProvider("Airlink", "Airlink AICAP650 Series"));
		addProvider(new CameraTrendNetIp100n200Series.CameraProvider("TRENDnet", "TRENDnet TV-IP100/200/400 Series"));
		addProvider(new CameraTrendNetIp100n200Series.CameraProvider("Marmitek", "Marmitek IP RoboCam 8"));
		addProvider(new CameraTrendNetIp100n200Series.CameraProvider("Repotec", "Repotec RP-VP370"));
		addProvider(new CameraTrendNetIp201Series.CameraProvider("TRENDnet", "TRENDnet TV-IP201 Series"));
		addProvider(new CameraTrendNetIp410n422Series.CameraProvider("TRENDnet", "TRENDnet TV-IP212 Series"));
		addProvider(new CameraTrendNetIp410n422Series.CameraProvider("TRENDnet", "TRENDnet TV-IP312 Series"));
		addProvider(new CameraTrendNetIp410n422Series.CameraProvider("TRENDnet", "TRENDnet TV-IP410 Series"));
		addProvider(new CameraTrendNetIp410n422Series.CameraProvider("TRENDnet", "TRENDnet TV-IP422 Series"));
		addProvider(new CameraHawkingTechHnc300n320Series.CameraProvider("Hawking Tech", "Hawking Tech HNC300 Series"));
		addProvider(new CameraHawkingTechHnc300n320Series.CameraProvider("Hawking Tech", "Hawking Tech HNC320 Series"));
		addProvider(new CameraHawkingTechNc200n220Series.CameraProvider("Hawking Tech", "Hawking Tech NC200 Series"));
		addProvider(new CameraHawkingTechNc200n220Series.CameraProvider("Hawking Tech", "Hawking Tech NC220 Series"));
		addProvider(new CameraHawkingTechNc200n220Series.CameraProvider("SparkLan", "SparkLan CAS-330"));
		addProvider(new CameraVivotekPt3112n3122Series.CameraProvider("Vivotek", "Vivotek PT3112/3122 Series"));	
		addProvider(new CameraGadspotN1000.CameraProvider("Gadspot", "Gadspot N1000"));
		addProvider(new CameraGadspotN1000.CameraProvider("TP-Link", "TP-Link TL-SC3130"));
		
		addProvider(new CameraVivotekVt2000n3000n6000Series.CameraProvider("Vivotek", "Vivotek VT-2000/3000/6000 Series"));
		addProvider(new CameraVivotekVt2000n3000n6000Series.CameraProvider("ABUS", "Eyseo TV7230, TV7240"));
		addProvider(new CameraVivotekVt2000n3000n6000Series.CameraProvider("OvisLink", "OvisLink OC-600/800"));
		addProvider(new CameraVivotekVt2000n3000n6000Series.CameraProvider("Planex", "Planex CS-WMV02"));
		
		addProvider(new CameraVivotek7000Series.CameraProvider("Vivotek", "Vivotek 7xxx Series"));
		
		addProvider(new CameraAviosys9000n9100Series.CameraProvider("AVIOSYS", "AVIOSYS 9000/9100 Series"));
		
		addProvider(new CameraElmoPtc200Series.CameraProvider("Elmo", "Elmo PTC-200 Series"));
		addProvider(new CameraElmoPtc400Series.CameraProvider("Elmo", "Elmo PTC-400 Series"));
		addProvider(new CameraGadspotNc1200Series.CameraProvider("Gadspot", "Gadspot NC-1200 Series"));
		addProvider(new CameraVeoVidiOriteSweex.CameraProvider("Gadspot", "Gadspot NC-1000/1600 Series"));
		
		addProvider(new CameraDlinkDcs2121Series.CameraProvider("DLink", "DLink DCS-2121 Series"));
		addProvider(new CameraDlinkDcs2121Series.CameraProvider("DLink", "DLink DCS-3410 Series"));
		addProvider(new CameraDlinkDcs2121Series.CameraProvider("DLink", "DLink DCS-2102 Series"));
		addProvider(new CameraDlinkDcs2121Series.CameraProvider("TRENDnet", "TRENDnet TV-IP512"));
		addProvider(new CameraDlinkDcs2121Series.CameraProvider("SparkLan", "SparkLan CS-673"));
		addProvider(new CameraDlinkDcs2121Series.CameraProvider("DLink", "DLink DCS-1130 Series"));
		
		addProvider(new CameraPanasonicWvNp240.CameraProvider("Panasonic", "Panasonic WV-NP240"));
		addProvider(new CameraPanasonicWvNp240.CameraProvider("Panasonic", "Panasonic WV-NM100"));
		addProvider(new CameraPanasonicWvNp240.CameraProvider("Panasonic", "Panasonic WV-NS324"));
		addProvider(new CameraPanasonicWvNp240.CameraProvider("Panasonic", "Panasonic WV-NP244"));
		
		addProvider(new CameraMobotixMSeries.CameraProvider("Mobotix", "Mobotix M Series"));
		// The only registration in this constructor built without arguments, so its make-model and
		// category come from the provider class itself and its map key cannot be read from this
		// line.
		addProvider(new CameraGenericUrlImage.CameraProvider());
		
		addProvider(new CameraIntellinet.CameraProvider("Intellinet", "Intellinet Camera"));
		addProvider(new CameraSamsung.CameraProvider("Samsung", "Samsung Camera"));
		addProvider(new CameraEvoCam.CameraProvider("EvoCam", "EvoCam"));
		
		
		addProvider(new CameraYCam.CameraProvider("Y-Cam", "Y-Cam"));
		addProvider(new CameraYCam.CameraProvider("Y-Cam", "Y-Cam (aac)"));
		
		
		addProvider(new CameraVeoVidiOriteSweex.CameraProvider("Veo/Vidi", "Veo/Vidi Observer IP"));
		addProvider(new CameraVeoVidiOriteSweex.CameraProvider("Orite", "Orite IP-301"));
		addProvider(new CameraVeoVidiOriteSweex.CameraProvider("Sweex", "Sweex IP Network Camera"));
		
		addProvider(new CameraTrendNetIp301Series.CameraProvider("Airlink", "Airlink AICP310 Series"));
		addProvider(new CameraTrendNetIp301Series.CameraProvider("TRENDnet", "TRENDnet TV-IP301 Series"));
		addProvider(new CameraTrendNetIp301Series.CameraProvider("Repotec", "Repotec RP-VP700"));
		
		
		
		addProvider(new CameraHeiTelServer.CameraProvider("HeiTel", "HeiTel Server"));

		addProvider(new CameraGoscamDigitusSwann.CameraProvider("Goscam", "Goscam IP Camera"));
		addProvider(new CameraGoscamDigitusSwann.CameraProvider("Digitus", "Digitus IP Camera"));
		addProvider(new CameraGoscamDigitusSwann.CameraProvider("Swann", "Swann IP Camera"));
		
		addProvider(new Camera4uCam.CameraProvider("4UCAM", "4UCAM IP Camera"));
		addProvider(new CameraGoscamDigitusSwann.CameraProvider("Edimax", "Edimax IP Camera"));
		addProvider(new CameraGoscamDigitusSwann.CameraProvider("Gadspot", "Gadspot NC800"));
		addProvider(new CameraGoscamDigitusSwann.CameraProvider("BluePix", "BluePix Bluestork IPCAM"));
		addProvider(new CameraSharx.CameraProvider("Sharx", "Sharx"));
		
		
		addProvider(new CameraTrendNetIp410n422Series.CameraProvider("QNAP", "QNAP ICS-1013"));
		
		addProvider(new CameraWebcamXp.CameraProvider("WebcamXP", "WebcamXP"));	
		
		addProvider(new CameraToshibaWb01a11a.CameraProvider("Toshiba", "Toshiba IK-WB01A"));
		addProvider(new CameraToshibaWb01a11a.CameraProvider("Toshiba", "Toshiba IK-WB11A"));
		addProvider(new CameraToshibaWb15a21a.CameraProvider("Toshiba", "Toshiba IK-WB15A"));
		addProvider(new CameraToshibaWb15a21a.CameraProvider("Toshiba", "Toshiba IK-WB21A"));
		addProvider(new CameraVeoVidiOriteSweex.CameraProvider("Toshiba", "Toshiba IK-WB02A"));
		addProvider(new CameraVeoVidiOriteSweex.CameraProvider("Toshiba", "Toshiba IK-WR01A"));
		
		
		addProvider(new CameraVilarOpticamIpSeries.CameraProvider("Vilar/Vipcam", "Vilar/Vipcam VS-IPC1002"));
		addProvider(new CameraVilarOpticamIpSeries.CameraProvider("Opticam", "Opticam IP Camera"));
		
		addProvider(new CameraYawCam.CameraProvider("Yawcam", "Yawcam Webcam"));
		
		addProvider(new CameraGenius300R.CameraProvider("Genius", "Genius 300R"));
		
		addProvider(new CameraAsip7000emSeries.CameraProvider("ASIP", "ASIP 7000EM Series"));
		addProvider(new CameraTrendNetIp410n422Series.CameraProvider("IPUX", "IPUX ICS-1310"));
		
		addProvider(new CameraGoscamDigitusSwann.CameraProvider("Rimax", "Rimax 7100"));
		addProvider(new CameraRimax7200.CameraProvider("Rimax", "Rimax 7200"));
		addProvider(new CameraGrandtecWifiCam.CameraProvider("Grandtec", "Grandtec Wifi Cam"));
		
		addProvider(new CameraFlexWatch.CameraProvider("FlexWatch", "FlexWatch DVR"));	
		
		addProvider(new CameraPixordServerSeries.CameraProvider("Pixord", "Pixord 4000 Server Series"));
		addProvider(new CameraPixord1xx2xxSeries.CameraProvider("Pixord", "Pixord 100 Series"));
		addProvider(new CameraPixord1xx2xxSeries.CameraProvider("Pixord", "Pixord 200 Series"));
		
		addProvider(new CameraVivotekVt2000n3000n6000Series.CameraProvider("ABUS", "ABUS Digi-Lan TV7230"));
		addProvider(new CameraVivotekVt2000n3000n6000Series.CameraProvider("Vivotek", "Vivotek PT7131/PT7135/PT7137"));
		addProvider(new CameraAvTech7xxSeries.CameraProvider("AVTECH", "AVTECH 7xx DVR Series"));
		addProvider(new CameraAvTech7xxSeries.CameraProvider("CPCAM", "CPCAM 5xx DVR Series"));
		addProvider(new CameraAvTech7xxSeries.CameraProvider("TSM", "TSM CCTVDVR MPEG4"));
		
		addProvider(new CameraTrendNetIp410n422Series.CameraProvider("Airlink", "Airlink SkyIPCam 777 Series"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Foscam", "Foscam FI8908W"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Solwise", "Solwise SEC-C1062"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("ICam", "ICam I908W"));
		// The first argument starts with a space. If a provider reports it as its category, the
		// case-insensitive sort puts that category before every category starting with a letter or
		// digit, because a space is character 32 and '3' is 51.
		// getIpCamMakeModelDescriptionsWithCapabilities tests for this exact string, leading space
		// included.
		addProvider(new CameraFoscamFiSeries.CameraProvider(" Unknown Brand", "IPCAM1, IPCAM2"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Foscam", "Foscam FI8904W"));
		
		addProvider(new CameraVivotek7000Series.CameraProvider("ABUS", "ABUS Digi-Lan TV7230 v2"));
		addProvider(new CameraVivotek7000Series.CameraProvider("ABUS", "ABUS Digi-Lan TV7206"));
		addProvider(new CameraVivotekVt2000n3000n6000Series.CameraProvider("LevelOne", "LevelOne 1030/2030"));
		addProvider(new CameraVivotekVt2000n3000n6000Series.CameraProvider("LevelOne", "LevelOne 1040/2040"));
		addProvider(new CameraVivotekVt2000n3000n6000Series.CameraProvider("LevelOne", "LevelOne 1060/2060"));
		addProvider(new CameraVivotekVt2000n3000n6000Series.CameraProvider("LevelOne", "LevelOne 1070/2070"));
		addProvider(new CameraVivotek7000Series.CameraProvider("LevelOne", "LevelOne 3021"));
		addProvider(new CameraVivotek7000Series.CameraProvider("LevelOne", "LevelOne 5011"));
		addProvider(new CameraVivotek7000Series.CameraProvider("LevelOne", "LevelOne 5030"));
		
		addProvider(new CameraHamaEdimaxLogilink.CameraProvider("Hama", "Hama M360"));
		addProvider(new CameraHamaEdimaxLogilink.CameraProvider("Logilink", "Logilink WC0007"));
		addProvider(new CameraHamaEdimaxLogilink.CameraProvider("Edimax", "Edimax IC-7000"));
		
		
		
		addProvider(new CameraAvermediaNvSeries.CameraProvider("Avermedia", "Avermedia NV Series"));
		addProvider(new CameraAvermediaEbEhSeries.CameraProvider("Avermedia", "Avermedia EB/EH Series"));
		addProvider(new CameraPiczel350x.CameraProvider("Piczel", "Piczel 3500/3505"));
		addProvider(new CameraMayGionIpCamera.CameraProvider("MayGion", "MayGion IP Camera"));
		
		addProvider(new CameraDlinkDcs3110.CameraProvider("DLink", "DLink DCS-3110 Series"));
		
		addProvider(new CameraHungtek.CameraProvider("Hungtek", "Hungtek WiFi Cam"));
		
		
		addProvider(new CameraDlinkDcs2kTo5kSeries.CameraProvider("LevelOne", "LevelOne 1010/2010"));
		
		addProvider(new CameraLorexLNxSeries.CameraProvider("Lorex", "Lorex LNx Ip Cams"));
		addProvider(new CameraCip06Series.CameraProvider(" Unknown Brand", "CIP-06"));
		addProvider(new CameraFoodTecSolutions.CameraProvider("FoodTec Solutions", "FoodTec Solutions"));
		
		addProvider(new CameraFlickrFeed.CameraProvider("Photo Feed", "Photo Feed: Flickr.com"));
		addProvider(new CameraTwitterFeed.CameraProvider("Photo Feed", "Photo Feed: Twitter.com"));
		addProvider(new CameraBreakFeed.CameraProvider("Photo Feed", "Photo Feed: Break.com"));
		addProvider(new CameraVivotek8000Series.CameraProvider("Vivotek", "Vivotek 8161"));
		addProvider(new CameraCompro.CameraProvider("Compro", "Compro IP50/70"));
		
		addProvider(new CameraCompro.CameraProvider("Compro", "Compro IP530"));
		addProvider(new CameraLevelOneCameraServer.CameraProvider("LevelOne", "LevelOne FCS-500x Camera Server"));
		
		addProvider(new CameraFixThatFeed.CameraProvider("Photo Feed", "Photo Feed: There, I Fixed It"));
		addProvider(new CameraActi.CameraProvider("ACTi", "ACTi IP Camera"));
		addProvider(new CameraActi.CameraProvider("Speco Tech", "Speco Tech IP Camera"));
		
		addProvider(new CameraPanasonicWvSeries.CameraProvider("Panasonic", "Panasonic WV-NW964"));
		addProvider(new CameraPanasonicWvSeries.CameraProvider("Panasonic", "Panasonic WV-NS202"));
		addProvider(new CameraPanasonicWvNp240.CameraProvider("Panasonic", "Panasonic WV-NP1004"));
		
		addProvider(new CameraRifatronMmDvr.CameraProvider("Rifatron", "Rifatron MM Series DVR"));
		addProvider(new CameraBvusaDvr.CameraProvider("BVUSA", "BVUSA DVR-204E"));
		addProvider(new CameraBvusaDvr.CameraProvider("Defender", "Defender SN500 DVR"));
		addProvider(new CameraDlinkDcs2kTo5kSeries.CameraProvider("Hawking Tech", "Hawking Tech HNC720G"));
		
		addProvider(new CameraExacqVisionDvr.CameraProvider("ExacqVision", "ExacqVision DVR"));
		addProvider(new CameraRemoteEyesDvr.CameraProvider("Remote Eyes", "Remote Eyes DVR"));
		addProvider(new CameraPanasonicBbDirectPtz.CameraProvider("Panasonic", "Panasonic BB w/Direct PTZ"));
		addProvider(new CameraTrueHDvr.CameraProvider("True-H", "True-H DVR"));
		addProvider(new CameraICAMView2.CameraProvider("ICAMView", "ICAMView (2)"));
		
		addProvider(new CameraFoscamFiSeries.CameraProvider("CVLM", "CVLM 133 IP Camera"));
		
		addProvider(new CameraAlinkingAlcSeries.CameraProvider("Alinking", "Alinking ALC Series"));
		addProvider(new CameraAlinkingAlcSeries.CameraProvider("Asante", "Asante Voyager I/II"));
		
		addProvider(new CameraPelcoNetWithSpectra.CameraProvider("Pelco", "PelcoNet w/ Spectra"));
		addProvider(new CameraFalconLxDvr.CameraProvider("Falcon", "Falcon LX Series DVR"));
		
		addProvider(new CameraPlanexCsTx04.CameraProvider("Planex", "Planex CS-TX04"));
		addProvider(new CameraTsmCctvDvrH800.CameraProvider("TSM", "TSM CCTVDVRH800"));
		addProvider(new CameraTsmCctvDvrH800.CameraProvider("DVRUSA", "DVRUSA Viewmaster Series"));
		
		addProvider(new CameraJvcVnSeries.CameraProvider("JVC", "JVC VN Series"));
		addProvider(new CameraDlinkDcs5610.CameraProvider("DLink", "DLink DCS-5610"));
		addProvider(new CameraVivotek7000Series.CameraProvider("DLink", "DLink DCS-5220"));
		addProvider(new CameraChubbDvr.CameraProvider("Chubb", "Chubb DVR"));
		addProvider(new CameraVivotekVt2000n3000n6000Series.CameraProvider("4XEM", "4XEM W Series"));
		addProvider(new CameraAbelCamWebCamServer.CameraProvider("AbelCam", "AbelCam WebCam Server"));
		addProvider(new CameraApcNetbotz.CameraProvider("APC", "APC Netbotz"));
		addProvider(new CameraApproVsSeries.CameraProvider("Appro", "Appro VS Series"));
		addProvider(new CameraApproDvr3016.CameraProvider("Appro", "Appro DVR-3016"));
		addProvider(new CameraBoschIpCamera.CameraProvider("Bosch", "Bosch Ip Camera"));
		addProvider(new CameraBoschDvr.CameraProvider("Bosch", "Bosch DVR"));
		addProvider(new CameraBwaDiRexProDvr.CameraProvider("BWA", "BWA DiREX-Pro DVR"));
		addProvider(new CameraHuntHwsDvr.CameraProvider("Hunt Electronics", "Hunt HWS-04HD"));
		addProvider(new CameraICanTekICanView.CameraProvider("ICanTek", "ICanTek iCanView Camera"));
		addProvider(new CameraICanTekMyDvrISeries.CameraProvider("ICanTek", "ICanTek myDVR I Series"));
		addProvider(new CameraMicrosevenM7Dvr.CameraProvider("Microseven", "Microseven M7 DVR"));
		addProvider(new CameraZoneminder.CameraProvider("Zoneminder", "Zoneminder Camera Server"));
		addProvider(new CameraLorexLnz4001.CameraProvider("Lorex", "Lorex LNZ4001"));
		
		addProvider(new CameraGeDvr.CameraProvider("GE", "GE TVR30"));
		addProvider(new CameraGeDvr.CameraProvider("UTC", "UTC TVR30"));
		addProvider(new CameraGeDvr.CameraProvider("SuperCircuits", "SuperCircuits 16CH DVR"));
		addProvider(new CameraGeDvr.CameraProvider("Arm Electronics", "Arm H.264 Lite DVR"));
		
		addProvider(new CameraCanonSharedCam.CameraProvider("NuSpectra", "NuSpectra Shared WebCam"));
		addProvider(new CameraEverfocusEdsrSeries.CameraProvider("Everfocus", "Everfocus EDSR Series"));
		addProvider(new CameraVilarOpticamIpSeries.CameraProvider("Eminent", "Eminent EM4482"));
		addProvider(new CameraAvermediaNvSeries.CameraProvider("Speco Tech", "Speco Tech PCPRO DVR"));
		
		addProvider(new Camera3xLogicVigilServer.CameraProvider("3xLogic", "3xLogic Vigil Server"));
		addProvider(new CameraVivotek7000Series.CameraProvider("Toshiba", "Toshiba IK-WD01A"));
		addProvider(new CameraTrendNetIp100n200Series.CameraProvider("TRENDnet", "TRENDnet TV-IP501"));
		addProvider(new CameraVivotekVt2000n3000n6000Series.CameraProvider("ABUS", "ABUS Digi-Lan TV7204"));
		addProvider(new CameraAvTechServer2.CameraProvider("AVTECH", "AVTECH DVR (2)"));
		addProvider(new CameraHr04Dvr.CameraProvider(" Unknown Brand", "HR04 DVR"));
		addProvider(new CameraHr04Dvr.CameraProvider("imotion", "imotion DVR"));
		addProvider(new CameraAxisMSeries.CameraProvider("Axis", "Axis M Series IP Cam"));
		addProvider(new CameraImogenKerbyCamera.CameraProvider("Imogen", "Imogen Kerby Wireless Camera"));
		addProvider(new CameraGeDvr.CameraProvider("Speco Tech", "Speco Tech TH/TL DVR"));
		addProvider(new CameraGeDvr.CameraProvider("SCD", "SCD DVR1650N"));
		addProvider(new CameraHamaEdimaxLogilink.CameraProvider("Planet", "Planet ICA-M220"));
		addProvider(new CameraTsmCctvDvrH800.CameraProvider("ADT", "ADT DYK4500"));
		addProvider(new CameraAviosys9000n9100Series.CameraProvider("SVAT", "SVAT Ip Camera"));
		
		addProvider(new CameraMarmitekRobocam21.CameraProvider("Allnet", "Allnet 2281"));
		addProvider(new CameraVivotekVt2000n3000n6000Series.CameraProvider("Telefonica", "Telefonica IP71x7"));
		addProvider(new CameraAvTechServer2.CameraProvider("AVTECH", "AVTECH IVS DVR"));
		
		addProvider(new CameraSamsungSmeDvr.CameraProvider("Samsung", "Samsung SME DVR"));
		addProvider(new CameraEverfocusEcorDvr.CameraProvider("Everfocus", "Everfocus ECOR"));
		addProvider(new CameraNeugentLPmjpeg.CameraProvider("Neugent", "Neugent LP mjpeg DVR"));
		
		
		
		addProvider(new CameraAviosys9000n9100Series.CameraProvider("Planet", "Planet ICA-500"));
		addProvider(new CameraVivotekPt3112n3122Series.CameraProvider("Gadspot", "Gadspot N1250"));
		addProvider(new CameraTrendNetIp301Series.CameraProvider("SparkLan", "Sparklan CAS-771W"));
		addProvider(new CameraAndroidWebCam.CameraProvider("Android", "IP Webcam for Android"));
		addProvider(new CameraExelonSt4Dvr.CameraProvider("Exelon", "Exelon ST-4 DVR"));
		
		addProvider(new CameraLorexLnz4001.CameraProvider("Lorex", "Lorex LNE3003"));
		addProvider(new CameraHr04Dvr.CameraProvider("EYEMAX", "EYEMAX 9000 Series"));


		addProvider(new CameraFoscamFiSeries.CameraProvider("EasyN", "EasyN FS-613"));
		addProvider(new CameraVivotek7000Series.CameraProvider("Linksys", "Linksys PVC300"));
		addProvider(new CameraEdimaxIC3010.CameraProvider("Edimax", "Edimax IC-3010"));
		addProvider(new CameraArecontAvSeries.CameraProvider("Arecont", "Arecont AV Series"));
		addProvider(new CameraCompro.CameraProvider("Compro", "Compro IP350"));
		
		addProvider(new CameraTomTechXQ.CameraProvider("TomTech", "TomTech XQ DVR"));
		addProvider(new CameraTomTechNyx.CameraProvider("TomTech", "TomTech NYX DVR"));

		addProvider(new CameraTsmCctvDvrH800.CameraProvider("GKB", "GKB R Series DVR"));
		
		addProvider(new CameraDlinkDcs2121Series.CameraProvider("DLink", "DLink DCS-5230 Series"));
		addProvider(new CameraEverfocusEcorDvr.CameraProvider("Everfocus", "Everfocus EPARA"));
		addProvider(new CameraLevelOne0030.CameraProvider("LevelOne", "LevelOne 0030"));
		addProvider(new CameraBvusaDvr.CameraProvider("Hunt Electronics", "HUNT HDR PRO DVR"));
		addProvider(new CameraMesaDvhDvr.CameraProvider("Nuvico", "Nuvico AL DVR"));
		addProvider(new CameraMesaDvhDvr.CameraProvider("Apex", "Apex AL DVR"));
		addProvider(new CameraTsmCctvDvrH800.CameraProvider("Rayvision", "Rayvision RVH DVR"));
		addProvider(new CameraTrendNetIp100n200Series.CameraProvider("DLink", "DLink DCS-930"));
		addProvider(new CameraUnknownPtcam18.CameraProvider(" Unknown Brand", "PTCam-18"));
		addProvider(new CameraMarmitekRobocam21.CameraProvider("Fitivision", "Fitivision CS1300"));
		addProvider(new CameraVivotekPt3112n3122Series.CameraProvider("Zavio", "Zavio F520IE"));
		addProvider(new CameraTrendNetIp410n422Series.CameraProvider("TRENDnet", "TRENDnet TV-IP252 Series"));
		addProvider(new CameraHawkingTechHnc230.CameraProvider("Hawking Tech", "Hawking Tech HNC230"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Foscam", "Foscam FI8918W"));
		addProvider(new CameraSharx.CameraProvider("LTS", "LTS 830"));
		addProvider(new CameraTrendNetIp100n200Series.CameraProvider("SparkLan", "SparkLan CAS-370"));
		
		addProvider(new CameraDlinkDcs5610.CameraProvider("Toshiba", "Toshiba IK-WB16A"));
		
		addProvider(new CameraTrendNetIp110.CameraProvider("TRENDnet", "TRENDnet TV-IP110 Series"));
		
		// Many consecutive lines share one provider class. Each model string must still be new: a
		// repeated string would replace the earlier provider in m_mapMakeModelProviders, while
		// addProvider would still append it again to the type and category lists, so it would
		// appear twice in the sorted arrays.
		addProvider(new CameraICanTekMyDvrISeries.CameraProvider("Q-See", "Q-See DVR w/ Web Port"));
		addProvider(new CameraICanTekMyDvrISeries.CameraProvider("Zmodo", "Zmodo DVR w/ Web Port"));
		addProvider(new CameraICanTekMyDvrISeries.CameraProvider("Swann", "Swann DVR w/ Web Port"));
		addProvider(new CameraICanTekMyDvrISeries.CameraProvider("SVAT", "SVAT DVR w/ Web Port"));
		addProvider(new CameraICanTekMyDvrISeries.CameraProvider("Defender", "Defender SN301-8CH w/ Web Port"));
		addProvider(new CameraICanTekMyDvrISeries.CameraProvider("Night Owl", "Night Owl FS DVR w/ Web Port"));
		addProvider(new CameraICanTekMyDvrISeries.CameraProvider("Gadspot", "Gadspot GS2002 DVR w/ Web Port"));
		addProvider(new CameraICanTekMyDvrISeries.CameraProvider("RaySharp", "RaySharp H264 DVR w/ Web Port"));
		addProvider(new CameraICanTekMyDvrISeries.CameraProvider("CCTVHotDeals", "CCTVHotDeals H9008 w/ Web Port"));
		addProvider(new CameraICanTekMyDvrISeries.CameraProvider("LTS", "LTS LTD2294HM w/ Web Port"));
		addProvider(new CameraICanTekMyDvrISeries.CameraProvider("iKONiC", "IKONIC IKE-D9004 w/ Web Port"));
		addProvider(new CameraICanTekMyDvrISeries.CameraProvider("KGuard", "KGuard KG-SHA108 w/ Web Port"));
		
		
		addProvider(new CameraPlanexCsTx04.CameraProvider("Gembird", "Gembird CAM78IP"));
		addProvider(new CameraMarmitekRobocam21.CameraProvider("Digicom", "Digicom 100W"));
		
		addProvider(new CameraTalosIPCameraH264.CameraProvider("Talos", "Talos IP Camera H264"));
		addProvider(new CameraLorexLNxSeries.CameraProvider("Merit LILIN", "Merit Lilin H.264 D1 Camera"));
		addProvider(new CameraMeritHdCamera.CameraProvider("Merit LILIN", "Merit Lilin H.264 HD Camera"));
		addProvider(new CameraMeritDvr3xxNdr1xx.CameraProvider("Merit LILIN", "Merit Lilin DVR3xx/NDR1xx"));
		
		addProvider(new CameraHesavisionTcn20Bm.CameraProvider("Hesavision", "Hesavision TCN-20BM"));
		
		addProvider(new CameraFoscamFiSeries.CameraProvider("INSTAR", "INSTAR IN-3010"));
		
		addProvider(new CameraCanonSharedCam.CameraProvider("Canon", "Canon Public WebCam"));
		addProvider(new CameraPelcoSpectraIvIpCamera.CameraProvider("Pelco", "Pelco Spectra IV"));
		addProvider(new CameraLevelOne0030.CameraProvider("Brickcom", "BrickCom CB-100"));
		
		addProvider(new CameraFoscamFiSeries.CameraProvider("EasySE", "EasySE F/B/N/I"));
		addProvider(new CameraTalosIPCameraH264.CameraProvider("EasySE", "EasySE H2"));
		addProvider(new CameraMayGionIpCamera.CameraProvider("EasySE", "EasySE M1"));
		
		addProvider(new CameraApproLc74xx.CameraProvider("Appro", "Appro LC-74xx"));
		addProvider(new CameraFalconLxDvr.CameraProvider("SVAT", "SVAT CLEARVU11"));
		addProvider(new CameraHamaEdimaxLogilink.CameraProvider("Planex", "Planex CS-WMV04"));
		addProvider(new CameraIViewPcCardDvr.CameraProvider("I-View", "I-View PC Card DVR"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Eminent", "Eminent EM6564"));
		addProvider(new CameraBvusaDvr.CameraProvider("Well Vision", "Well Vision DVR608"));
		addProvider(new CameraTenvisMini.CameraProvider("Tenvis", "Tenvis Mini IP Camera"));
		addProvider(new CameraEtrovisionEv8580.CameraProvider("Etrovision", "Etrovision EV8580"));
		addProvider(new CameraPanasonicWvNp240.CameraProvider("Panasonic", "Panasonic WV-NP1000"));
		addProvider(new CameraAvTech7xxSeries.CameraProvider("Swann", "Swann DVR4-Pro-Net"));
		addProvider(new CameraDlinkDcs900to1kSeries.CameraProvider("Genius", "Genius 300"));
		addProvider(new CameraGeDvr.CameraProvider("SCD", "SCD DVR4050N"));
		addProvider(new CameraAvermediaSebMobile.CameraProvider("Avermedia", "Avermedia SEB w/Mobile"));
		addProvider(new CameraPanasonicWvSeries.CameraProvider("Panasonic", "Panasonic DG-SC385"));
		addProvider(new CameraAxis241Server.CameraProvider("Axis", "Axis 241S Server"));
		
		addProvider(new CameraDlinkDcs2kTo5kSeries.CameraProvider("Vivotek", "Vivotek PT3122"));
		
		addProvider(new CameraMessoaNic836.CameraProvider("Messoa", "Messoa NIC836"));
		
		addProvider(new CameraTsmCctvDvrH800.CameraProvider("Security Labs", "Security Labs SLD264"));
		addProvider(new CameraTalosIPCameraH264.CameraProvider("SmartEye", "SmartEye NC530"));
		
		addProvider(new CameraVeoVidiOriteSweex.CameraProvider("Pixord", "Pixord P405"));
		addProvider(new CameraCip06Series.CameraProvider(" Unknown Brand", "Unknown IP-06"));
		
		
		addProvider(new CameraTsmCctvDvrH800.CameraProvider("iCatch", "iCatch SDVR 411S"));
		addProvider(new CameraBvusaDvr.CameraProvider("SVAT", "SVAT CV501"));
		
		addProvider(new CameraOpenEyeESeries.CameraProvider("OpenEye", "OpenEye E Series"));
		
		addProvider(new CameraCellinxNVSIPCamera.CameraProvider("Cellinx", "Cellinx NVR IP Camera"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Wansview", "Wansview NC541"));
		
		
		addProvider(new Camera4uCam.CameraProvider("Plustek", "Plustek P1000"));
		addProvider(new CameraVivotekPt3112n3122Series.CameraProvider("Airlink", "Airlink WL-2000"));
		addProvider(new Camera4uCam.CameraProvider("Plustek", "Plustek P2000"));
		
		addProvider(new CameraInternetEyeIpCamera.CameraProvider(" Unknown Brand", "Internet EYE MPEG4 Camera"));
		addProvider(new CameraInternetEyeIpCamera.CameraProvider("BlueJay", "BlueJay BCN-501"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("HooToo", "HooToo IP Camera"));
		
		addProvider(new CameraGrandstreamVideoServer.CameraProvider("Grandstream", "Grandstream Video Server"));
		
		
		addProvider(new CameraFalconLxDvr.CameraProvider("TechVision", "TechVision T-8xx DVR"));
		
		addProvider(new CameraTalosIPCameraH264.CameraProvider("Wansview", "Wansview NC530"));
		
		addProvider(new CameraPelcoSpectraIvIpCamera2.CameraProvider("Pelco", "Pelco Spectra IV (2)"));
		addProvider(new CameraSamsungSmeDvr.CameraProvider("Vitek", "Vitek VT-EH8"));
		
		addProvider(new CameraPowerTelecommJupiter.CameraProvider("Power Telecomm", "Power Telecomm Jupiter PDVR-x500"));
		
		addProvider(new CameraDlinkDcs900to1kSeries.CameraProvider("Elro", "Elro C901"));
		
		addProvider(new CameraPlanetIcaHm230.CameraProvider("A-Link", "A-Link IPC3"));
		addProvider(new CameraPlanetIcaHm230.CameraProvider("Planet", "Planet ICA-HM230"));
		
		addProvider(new CameraMesaDvhDvr.CameraProvider("Hunt Electronics", "Hunt HDR-16RP"));
		addProvider(new CameraTrendNetIp100n200Series.CameraProvider("TRENDnet", "TRENDnet TV-IP600W"));
		
		addProvider(new CameraGadspotN1000.CameraProvider("TP-Link", "TP-Link TL-SC3171"));
		
		
		addProvider(new CameraTsmCctvDvrH800.CameraProvider("ArcVision", "ArcVision ARC-19220"));
		
		addProvider(new CameraSamsung2.CameraProvider("Samsung", "Samsung SN?-???? Camera"));
		
		addProvider(new CameraAvTech7xxSeries.CameraProvider("SuperCircuits", "Supercircuits DVQ-2"));
		
		addProvider(new CameraICanTekICanView.CameraProvider("Inscape Data", "Inscape Data NVC910H"));
		
		addProvider(new CameraFalconLxDvr.CameraProvider("Aposonic", "Aposonic A-BR18B8-C500"));
		
		addProvider(new CameraAvsSysMpix2.CameraProvider("AVS", "AVS Systems MPix 2.0"));
		addProvider(new CameraSamsungSmeDvr.CameraProvider("AVS", "Avs TitanApolloAtom DVR"));
		
		
		addProvider(new CameraTrueHDvr.CameraProvider("Nuvico", "Nuvico EVL-400N (2)"));
		
		addProvider(new CameraVivotekPz71x1.CameraProvider("Vivotek", "Vivotek PZ-71x1"));
		
		addProvider(new CameraIDvr4000.CameraProvider(" Unknown Brand", "iDVR4000 PC Card"));
		addProvider(new CameraAxis2400Server.CameraProvider("Axis", "Axis 2401+ Video Server"));
		addProvider(new CameraMammothTechH264DvrCard.CameraProvider("Mammoth Technologies", "Mammoth Tech h.264 DVR Card"));
		addProvider(new CameraAxis241Server.CameraProvider("Axis", "Axis Q7xxx Video Encoder"));
		addProvider(new CameraHamaEdimaxLogilink.CameraProvider("Logilink", "Logilink WC0004A"));
		addProvider(new CameraMammothTechH264DvrCard.CameraProvider(" Unknown Brand", "DVR IE Video"));

		addProvider(new CameraFlexWatch.CameraProvider("Samsung", "Samsung SMT DVR"));
		addProvider(new CameraAlinkingAlcSeries.CameraProvider("VISIONxIP", "VISIONxIP 9852w"));
		addProvider(new CameraTsmCctvDvrH800.CameraProvider("Aposonic", "Aposonic A H.264 w/ Web Port"));
		addProvider(new CameraJdldsCore.CameraProvider("JDL Digital Systems", "JDL CORE Server"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("EZCam", "EZCam Pan/Tilt v1"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Heden", "Heden CAMHED04IP"));
		
		addProvider(new CameraTenvisMini.CameraProvider("Celius", "Celius IP61W"));
		addProvider(new CameraTenvisMini.CameraProvider("Celius", "Celius IP18W"));
		addProvider(new CameraSamsung.CameraProvider("Samsung", "Samsung SNC-B5395"));
		addProvider(new CameraSamsungStw.CameraProvider("Samsung", "Samsung STW Camera"));
		addProvider(new CameraPanasonicBlKxSeries.CameraProvider("Panasonic", "Panasonic BB-HCM547"));
		addProvider(new CameraAviosys9100B.CameraProvider("AVIOSYS", "AVIOSYS 9100B"));
		addProvider(new CameraRimax7200.CameraProvider("AVIOSYS", "AVIOSYS Kamera 9060 I/O/MP"));
		addProvider(new CameraVivotek8000Series.CameraProvider("DLink", "DLink DCS-6111"));
		addProvider(new CameraAviosys9000n9100Series.CameraProvider(" Unknown Brand", "IPC-201"));
		addProvider(new CameraTsmCctvDvrH800.CameraProvider("Gadspot", "Gadspot GS2102"));
		addProvider(new CameraUnknown8204Dvr.CameraProvider(" Unknown Brand", "8204/S/V DVR"));
		addProvider(new CameraTrueHDvr.CameraProvider("Digimerge", "Digimerge DH200 (2)"));
		addProvider(new CameraLinksysWvc54GSeries.CameraProvider("Planet", "Planet ICA-150"));
		addProvider(new CameraAlinkingAlcSeries.CameraProvider("TELCA", "TELCA TC-9852"));
		addProvider(new CameraAlinkingAlcSeries.CameraProvider("TELCA", "TELCA TC-9751"));
		addProvider(new CameraTrendNetIp301Series.CameraProvider("Planet", "Planet ICA-210"));
		addProvider(new CameraAxis2400Server.CameraProvider("Hesavision", "Hesa Galileo 4RTX"));
		addProvider(new CameraChubbDvr.CameraProvider("UniVision", "UniVision PICO2000"));
		addProvider(new CameraRifatronMmDvr.CameraProvider("Rifatron", "Rifatron HD1 Series DVR"));
		addProvider(new CameraRifatronMmDvr.CameraProvider("Rifatron", "Rifatron MH Series DVR"));
		addProvider(new CameraDlinkDcs2121Series.CameraProvider("DLink", "DLink DCS-5605"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Loftek", "Loftek CXS 2200"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("PROCCTV", "PROCCTV CamView J Series"));
		addProvider(new CameraUnknownPtcam18.CameraProvider("OvisLink", "OvisLink OC-700"));
		addProvider(new CameraAposonicAS0401R23.CameraProvider("Aposonic", "Aposonic A-S0401R23"));
		addProvider(new CameraHamaEdimaxLogilink.CameraProvider("Edimax", "Edimax IC-7010PTn"));
		addProvider(new CameraHr04Dvr2.CameraProvider(" Unknown Brand", "HR04 DVR v5.5.4+"));
		addProvider(new CameraHr04Dvr2.CameraProvider("imotion", "imotion DVR v5.5.4+"));
		addProvider(new CameraHr04Dvr2.CameraProvider("EYEMAX", "EYEMAX 9000 v5.5.4+"));
		addProvider(new CameraAnxinMjpeg.CameraProvider("GOING", "GOING GT-DVS-WH900"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Dericam", "Dericam M801W"));
		addProvider(new CameraAvigilonHdH264.CameraProvider("Avigilon", "Avigilon HD H.264 Camera"));
		addProvider(new CameraCiscoVc240.CameraProvider("Cisco", "Cisco VC240"));


		addProvider(new CameraJdldsCore.CameraProvider("Airship", "Airship Server 4.711+"));
		addProvider(new CameraVivotek7000Series.CameraProvider("Cisco", "Cisco PVC300"));
		addProvider(new CameraTrendNetIp410n422Series.CameraProvider("IPUX", "IPUX ICS-2330"));
		// Registering a provider puts no constraint on later lines. addProvider only appends and
		// clears _categorizedProviders, so the running cost of this constructor grows linearly
		// with the number of lines.
		addProvider(new CameraMobotixMSeries.CameraProvider("Mobotix", "Mobotix Q Series"));
		addProvider(new CameraArgusSurveillanceDvr.CameraProvider("Argus Surveillance", "Argus Surveillance DVR"));
		addProvider(new CameraChildrenView.CameraProvider("ChildrenView.com", "ChildrenView.com"));
		addProvider(new CameraEdimaxIC3010.CameraProvider("Sitecom", "Sitecom 150N WL-405"));
		addProvider(new CameraUnitekUdrDvr.CameraProvider("Unitek", "Unitek UDR DVR"));
		addProvider(new CameraApproDvr3016.CameraProvider("Vantage", "Vantage VDR009TC"));
		addProvider(new CameraMeritLilinPdr400.CameraProvider("Merit LILIN", "Merit Lilin PDR-400"));
		addProvider(new CameraDlinkDcs2121Series.CameraProvider("TRENDnet", "TRENDnet TV-IP612"));
		addProvider(new CameraCip06Series.CameraProvider("Shixin", "Shixin IP-510"));
		addProvider(new CameraIntellinetMvw100.CameraProvider("Intellinet", "Intellinet MVW100"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Storage Options", "Storage Options SON-IPC1"));
		addProvider(new CameraGeDvr.CameraProvider("Optiview", "Optiview DVRMINIH4"));
		addProvider(new CameraVponDvr.CameraProvider("VPON", "VPON DVR"));
		addProvider(new CameraNuuoDvr.CameraProvider("NUUO", "NUUO DVR"));
		addProvider(new CameraBrickComIpCam.CameraProvider("Brickcom", "BrickCom IP Camera"));
		addProvider(new CameraEyemaxHx08Dvr.CameraProvider("EYEMAX", "EYEMAX HX-08 DVR"));
		addProvider(new CameraVisionGs.CameraProvider("VisionGS", "VisionGS Server"));
		addProvider(new CameraZoneminder.CameraProvider("Zoneminder", "Zoneminder Distro Arch Linux"));
		addProvider(new CameraVideoIQiCvrHd.CameraProvider("VideoIQ", "VideoIQ iCVR-HD"));
		addProvider(new CameraVideoInsight.CameraProvider("Video Insight", "Video Insight Server 4.3"));
		addProvider(new CameraLorexLnz4001.CameraProvider("TP-Link", "TP-Link TL-SC4171"));
		addProvider(new CameraMayGionIpCamera.CameraProvider(" Unknown Brand", "IP-402B"));
		addProvider(new CameraHawkingTechHnc300n320Series.CameraProvider("Planet", "Planet ICA-100C"));
		addProvider(new CameraSonyRz30.CameraProvider("Sony", "Sony SNC-RZ30"));
		addProvider(new CameraSamsung2.CameraProvider("Samsung", "Samsung Camera (2)"));
		addProvider(new CameraApproDvr3016.CameraProvider("Sensormatic", "Sensormatic EDVR"));
		addProvider(new CameraTrueHDvr.CameraProvider("TelView", "TelView SWB1612 (2)"));
		addProvider(new CameraSamsungSmeDvr.CameraProvider("Digimerge", "Digimerge DHU616"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("INSTAR", "INSTAR IN-2/3/4 Series"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Dericam", "DERICAM M2/6/8 Series"));
		addProvider(new CameraHamaEdimaxLogilink.CameraProvider("PROCCTV", "PROCCTV CamView H Series"));
		addProvider(new CameraVivotek8000Series.CameraProvider("ABUS", "ABUS TVIP41550"));
		addProvider(new CameraVivotekPz71x1.CameraProvider("Vivotek", "Vivotek PZ-7122"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Tenvis", "Tenvis JPT3815"));
		addProvider(new CameraSamsungSmeDvr.CameraProvider("USAG", "USAG US-DVR-E216480"));
		addProvider(new CameraSony.CameraProvider("Sony", "Sony SNC-RZ25"));
		addProvider(new CameraICanTekMyDvrISeries.CameraProvider("CoviSec", "CoviSec ALD-400HK w/ Web Port"));
		addProvider(new CameraInternetEyeIpCamera.CameraProvider(" Unknown Brand", "M6830M"));
		addProvider(new CameraTrendNetIp110.CameraProvider("Zonet", "Zonet ZVC7610"));
		addProvider(new CameraAnxinMjpeg.CameraProvider("GOING", "GOING GT-NMS-D2W"));
		addProvider(new CameraDlinkDcs950Series.CameraProvider("DLink", "DLink DCS-1110"));
		addProvider(new CameraTrendNetIp410n422Series.CameraProvider("Encore", "Encore ENVCWI-Gx/PTGx"));
		addProvider(new CameraTrendNetIp410n422Series.CameraProvider("TRENDnet", "TRENDnet TV-IP121"));
		addProvider(new CameraVivotekPz71x1.CameraProvider("Vivotek", "Vivotek SD-7313"));
		addProvider(new CameraTsmCctvDvrH800.CameraProvider("GTEC", "GTEC GT904H"));
		addProvider(new CameraEdimaxIC3010.CameraProvider("Hawking Tech", "Hawking Tech HNC290"));
		addProvider(new CameraAviosys9100B.CameraProvider("Grandtec", "Grandtec GD-425 4-Port Video Server"));
		addProvider(new CameraTrueHDvr.CameraProvider("Pinetron", "Pinetron PDR-S2000"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Apexis", "Apexis APM-J011"));
		addProvider(new CameraVivotek8000Series.CameraProvider("Vivotek", "Vivotek FD81xx"));
		addProvider(new CameraCompro.CameraProvider("Compro", "Compro IP540"));
		addProvider(new CameraSamsungSmeDvr.CameraProvider("Lorex", "Lorex L23WD"));
		addProvider(new CameraFalconLxDvr.CameraProvider("Falco", "Falco CL-4PRO"));
		addProvider(new CameraTrendNetIp110.CameraProvider("Fitivision", "Fitivision CS131"));
		addProvider(new CameraPlanexCsTx04.CameraProvider("Eminent", "Eminent EM4484"));
		addProvider(new CameraMessoaNdf831.CameraProvider("Messoa", "Messoa NDF831"));
		addProvider(new CameraSamsungSmeDvr.CameraProvider("Honeywell", "Honeywell HREP"));
		addProvider(new CameraOritePt300.CameraProvider("Orite", "Orite PT-300"));
		addProvider(new CameraTrendNetIp410n422Series.CameraProvider("7Links", "7Links RoboCam III"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Foscam", "Foscam FI8905W"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Zmodo", "Zmodo CM-I11123BK"));
		addProvider(new CameraHawkingTechHnc230.CameraProvider("Hawking Tech", "Hawking Tech HNC210"));
		addProvider(new CameraVstarcamH6837.CameraProvider("Vstarcam", "H6837WI"));
		addProvider(new Camera1KingH361.CameraProvider(" Unknown Brand", "1King H361"));
		addProvider(new CameraTinyCam.CameraProvider(" Unknown Brand", "TinyCAM for PDA"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("7Links", "7Links PX3615"));
		addProvider(new CameraDlinkDcs2121Series.CameraProvider("TRENDnet", "TRENDnet TV-IP602"));
		addProvider(new CameraInternetEyeIpCamera.CameraProvider("Laser", "Laser NT-IPC360w"));
		addProvider(new CameraProTalkPTDoor01Cav.CameraProvider("ProTalk", "ProTalk PT-Door01CAV"));
		addProvider(new CameraTalosIPCameraH264.CameraProvider("EasyN", "EasyN HS-691"));
		addProvider(new CameraOpenEyeIDvr.CameraProvider("OpenEye", "OpenEye iDVR"));
		addProvider(new Camera1KingH361.CameraProvider("3rd Eye", "3rd Eye NC6200"));
		addProvider(new CameraMarmitekRobocam21.CameraProvider("Marmitek", "Marmitek IP RoboCam 10/11/541/641"));
		addProvider(new CameraMarmitekRobocam21.CameraProvider("Marmitek", "Marmitek IP Eye Anywhere"));
		addProvider(new CameraTalosIPCameraH264.CameraProvider("ICam", "ICam+ H264"));
		addProvider(new CameraTrendNetIp410n422Series.CameraProvider("ICam", "Activa ACT-2800/3100"));
		addProvider(new CameraVivotek8000Series.CameraProvider("Vivotek", "Vivotek 83xx"));
		addProvider(new CameraEtrovisionEv8580.CameraProvider("Etrovision", "Etrovision EVxx8x"));
		addProvider(new CameraEtrovisionEv8580.CameraProvider("XTS", "XTS XTS-MDI/MDVP Series"));
		addProvider(new CameraEtrovisionEv8580.CameraProvider("XTS", "XTS XTS-BU1/2/3 Cameras"));
		addProvider(new CameraBrickComIpCam.CameraProvider("Topica", "Topica TOP-311HMP"));
		addProvider(new CameraBrickComIpCam.CameraProvider("Topica", "Topica TOP-767HMP"));
		addProvider(new CameraPlanetIcaHm230.CameraProvider("Topica", "Topica TOP-788HMP"));
		addProvider(new CameraTsmCctvDvrH800.CameraProvider("Topica", "Topica TP-S26404DR"));
		addProvider(new CameraPlanetIcaHm230.CameraProvider("AirLive", "AirLive OD-600HD"));
		addProvider(new CameraSuperCircuitsBlkIps101.CameraProvider("SuperCircuits", "SuperCircuits BLK-IPS101"));
		addProvider(new CameraEtrovisionEvXx5x.CameraProvider("Etrovision", "Etrovision EVxx5x"));
		addProvider(new CameraEtrovisionEvXx5x.CameraProvider("XTS", "XTS IPCAMERA"));
		addProvider(new CameraXtsNvr16.CameraProvider("XTS", "XTS XTS-NVR16"));
		addProvider(new CameraHesavisionTcn20Bm.CameraProvider("Planet", "Planet ICA-HM132/136/316"));
		addProvider(new CameraNuSpectraType2.CameraProvider("NuSpectra", "NuSpectra Type 2"));
		addProvider(new CameraPanasonicWvNp240.CameraProvider("Panasonic", "Panasonic WV_NW484"));
		addProvider(new CameraTrendNetIp410n422Series.CameraProvider("Digitus", "Digitus DN-16025"));
		addProvider(new CameraTalosIPCameraH264.CameraProvider("Dericam", "Dericam H501"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("ICam", "iCam+ i918w"));
		addProvider(new CameraUnknownPtcam18.CameraProvider("TCLINK", "TCLINK ANC-808/818"));
		addProvider(new CameraUnknownPtcam18.CameraProvider("TCLINK", "TCLINK ADC-3008/3018"));
		addProvider(new CameraVstarcamH6837.CameraProvider("EasySE", "EasySE H3"));
		addProvider(new CameraPlanexCsTx04.CameraProvider("LevelOne", "LevelOne FCS-1020"));
		addProvider(new CameraPixordServerSeries.CameraProvider("Speco Tech", "Speco Tech DVR-16IP"));
		addProvider(new CameraAlinkingAlcSeries.CameraProvider("3SVision", "3SVision N Series"));
		addProvider(new CameraAlinkingSx071VideoServer.CameraProvider("Alinking", "Alinking S2071/4071 Video Server"));
		addProvider(new CameraEasyNF2611B.CameraProvider("EasyN", "EasyN F2-611B"));
		addProvider(new CameraPlanetIcaHm230.CameraProvider("Planet", "Planet ICA-108W"));
		addProvider(new CameraPlustekSlim240Nvr.CameraProvider("Plustek", "Plustek Slim 240 NVR"));
		addProvider(new CameraVivotekPz71x1.CameraProvider("LevelOne", "LevelOne FCS-1040"));
		addProvider(new CameraTalosIPCameraH264.CameraProvider("PROCCTV", "PROCCTV H5523w"));
		addProvider(new CameraExelonSt4Dvr.CameraProvider("3R", "3R Prestige DVR"));
		addProvider(new CameraEtrovisionEv3000.CameraProvider("Etrovision", "Etrovision EV3000"));
		addProvider(new CameraKodicom4400Diginet.CameraProvider("Kodicom", "Kodicom 4400 Diginet"));
		addProvider(new CameraHr04Dvr2.CameraProvider("Tibetsystem", "Tibetsystem MagicRadar 5.4"));
		addProvider(new CameraUbiquitiAirCam.CameraProvider("Ubiquiti", "Ubiquiti AirCam"));
		addProvider(new CameraEdimaxIC3010.CameraProvider("Airlink", "Airlink AIC600W"));
		addProvider(new CameraAvsSysMpix2.CameraProvider("CNB", "CNB Network Camera"));
		addProvider(new CameraMessoaNcr870.CameraProvider("Messoa", "Messoa NCR870"));
		addProvider(new CameraTimhilloneH264WebCam.CameraProvider("Timhillone", "Timhillone H264 WebCam"));
		addProvider(new CameraPlanetIcaHm230.CameraProvider("Savitmicro", "Savitmicro VIJE Series"));
		addProvider(new CameraLevelOne0030.CameraProvider("LevelOne", "LevelOne 0031/1121/3061/5041"));
		addProvider(new CameraLevelOneType5.CameraProvider("LevelOne", "LevelOne 1131/1141/3071/3081/5051"));
		addProvider(new CameraLevelOneFcs3091.CameraProvider("LevelOne", "LevelOne FCS-3091"));
		addProvider(new CameraTsmCctvDvrH800.CameraProvider("Yoko Tech", "Yoko Tech IV-R0422"));
		addProvider(new CameraPlanetIcaHm230.CameraProvider("Planet", "Planet ICA-HM100"));
		addProvider(new CameraVivotek8000Series.CameraProvider("Vivotek", "Vivotek SD81x1"));
		addProvider(new CameraPlanetIcaHm230.CameraProvider("AirLive", "AirLive WN/POE-2600HD"));
		addProvider(new CameraApexisApmH804Ws.CameraProvider("Apexis", "Apexis APM-H804-WS"));
		addProvider(new CameraPanasonicWjHd220.CameraProvider("Panasonic", "Panasonic WJ-HD220"));
		addProvider(new CameraPanasonicWvSeries.CameraProvider("Panasonic", "Panasonic WV-SC385"));
		addProvider(new CameraWebDiginet5.CameraProvider(" Unknown Brand", "WebDVR Diginet 5.0"));
		addProvider(new CameraNuuoDvr.CameraProvider("DLink", "DLink DNS-722"));
		addProvider(new CameraCompro.CameraProvider("Compro", "Compro NC150/420/500"));
		addProvider(new CameraCompro.CameraProvider("Compro", "Compro IP55/60"));
		addProvider(new CameraCompro.CameraProvider("Compro", "Compro IP570"));
		addProvider(new CameraTalosIPCameraH264.CameraProvider("Loftek", "Loftek HDX 2640"));
		addProvider(new CameraCompro.CameraProvider("PROCCTV", "PROCCTV CamView P Series"));
		addProvider(new CameraApexisApmH804Ws.CameraProvider("Apexis", "Apexis H Series"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Apexis", "Apexis J Series"));
		addProvider(new CameraMessoaNdf831.CameraProvider("AirLive", "AirLive POE-5010HD"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Vonnic", "Vonnic C907IP"));
		addProvider(new CameraTrendNetIp100n200Series.CameraProvider("DLink", "DLink DCS-932"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Tenvis", "Tenvis Mini319"));
		addProvider(new CameraDlinkDcs2121Series.CameraProvider("DLink", "DLink DCS-942"));
		addProvider(new CameraApproLc74xx.CameraProvider("DLink", "DLink DCS-6815"));
		addProvider(new CameraMeritHdCamera.CameraProvider("Merit LILIN", "Merit Lilin iMEGAPRO Camera"));
		addProvider(new CameraMeritDvr3xxNdr1xx.CameraProvider("Merit LILIN", "Merit Lilin DVR5xx"));
		addProvider(new CameraNuSpectraType3.CameraProvider("NuSpectra", "NuSpectra Type 3"));
		addProvider(new CameraAviosys9360.CameraProvider("AVIOSYS", "AVIOSYS 9360"));
		addProvider(new CameraBrickComIpCam.CameraProvider("LevelOne", "LevelOne FCS-6010"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Acromedia", "Acromedia IN/EX Series"));
		addProvider(new CameraBlueIris3.CameraProvider("Blue Iris", "Blue Iris v3"));
		addProvider(new CameraVivotek8000Series.CameraProvider("Toshiba", "Toshiba IK-WB70A"));
		addProvider(new CameraDlinkDcs2230.CameraProvider("DLink", "DLink DCS-2230"));
		addProvider(new CameraRifatronMmDvr.CameraProvider("Digital Watchdog", "Digital Watchdog VMAX-D1 Mobile"));

		// Model strings serve byte for byte as lookup keys. A stored setting that names a model
		// must match one of these strings exactly, punctuation and case included; otherwise
		// createCamera finds no provider unless a compatible alternate name matches.
		addProvider(new CameraSamsungSnc550.CameraProvider("Samsung", "Samsung SNC-550"));
		addProvider(new CameraPanasonicWjNd400.CameraProvider("Panasonic", "Panasonic WJ-ND400"));
		addProvider(new CameraLorexLnz4001.CameraProvider("AirLive", "AirLive WL-2600CAM"));
		addProvider(new CameraPanasonicWjNd400.CameraProvider("Panasonic", "Panasonic WJ-NV200"));
		addProvider(new CameraTrekAiBall.CameraProvider("Trek", "Trek Ai-Ball"));
		addProvider(new CameraBvusaDvr.CameraProvider("Active Vision", "Active Vision SX-1200"));
		addProvider(new CameraVivotekVs8401.CameraProvider("Vivotek", "Vivotek VS8401 Video Server"));
		addProvider(new CameraZavioB7210.CameraProvider("Zavio", "Zavio F3206"));
		addProvider(new CameraZavioB7210.CameraProvider("Zavio", "Zavio B7210"));
		addProvider(new CameraLorexLnz4001.CameraProvider("AirLive", "AirLive WL-260CAM"));
		addProvider(new CameraEdimaxIC3010.CameraProvider("Savitmicro", "Savitmicro IP350W"));
		addProvider(new CameraLevelOneType5.CameraProvider("Allnet", "Allnet ALL2295"));
		addProvider(new CameraTalosIPCameraH264.CameraProvider("Foscam", "Foscam FI8602"));
		addProvider(new CameraTalosIPCameraH264.CameraProvider("Foscam", "Foscam FI8620"));
		addProvider(new CameraTalosIPCameraH264.CameraProvider("Timhillone", "Timhillone UC7008WH"));
		addProvider(new CameraTalosIPCameraH264.CameraProvider("Vonnic", "Vonnic C909IP"));
		addProvider(new CameraCiscoVc240.CameraProvider("Cisco", "Cisco VC220"));
		addProvider(new CameraISpy.CameraProvider("iSpy", "iSpy Server"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Foscam", "Foscam FI8910W"));
		addProvider(new CameraSamsungStw.CameraProvider("Samsung", "Samsung SNP-3301"));
		addProvider(new CameraIView42.CameraProvider("I-View", "I-View 4.2"));
		addProvider(new CameraPlanetIcaHm230.CameraProvider("Savitmicro", "Savitmicro IP-2000HW"));
		addProvider(new CameraLorexLnz4001.CameraProvider("Zavio", "Zavio P5110/P5115"));
		addProvider(new CameraMicronetSp5523W.CameraProvider("Micronet", "Micronet SP5523W"));
		addProvider(new CameraCynixIvs100.CameraProvider(" Unknown Brand", "IVS-100"));
		addProvider(new CameraNuvicoEdDvr.CameraProvider("Nuvico", "Nuvico EasyNet DVR"));
		addProvider(new CameraOpenEyeESeries.CameraProvider("Honeywell", "Honeywell HDRP H.264"));
		addProvider(new CameraCynixIvs100.CameraProvider("AgileMesh", "AgileMesh G1"));
		addProvider(new CameraAgileMeshG2.CameraProvider("AgileMesh", "AgileMesh G2"));
		addProvider(new CameraLorexLnz4001.CameraProvider("TP-Link", "TP-Link TL-SC3430"));
		addProvider(new CameraWebDiginet5.CameraProvider("Kodicom", "Kodicom Diginet 5.2"));
		addProvider(new CameraYCam.CameraProvider("Y-Cam", "Y-Cam Bullet SD"));
		addProvider(new CameraLorexLnz4001.CameraProvider("AirLive", "AirLive POE-280HD"));
		addProvider(new CameraApproLc74xx.CameraProvider("HDL", "HDL HMEG-70P/70DVIR"));
		addProvider(new CameraApproLc74xx.CameraProvider("HDL", "HDL HMEG-80PIR"));
		addProvider(new CameraApproLc74xx.CameraProvider("HDL", "HDL HMS1 Video Server"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Elro", "Elro C903IP"));
		addProvider(new CameraPanasonicWjHd500.CameraProvider("Panasonic", "Panasonic WJ-HD500"));
		addProvider(new CameraLorexLnz4001.CameraProvider("TSM", "TSM IPZW400"));
		addProvider(new CameraVivotekPz71x1.CameraProvider("Vivotek", "Vivotek PT8133"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Tenvis", "Tenvis PT7131W"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Tenvis", "Tenvis IP602W"));
		addProvider(new CameraSonyRz30.CameraProvider("Sony", "Sony SNC-RZ50"));
		addProvider(new CameraSony.CameraProvider("Sony", "Sony IP Camera"));
		addProvider(new CameraTrekAiBall.CameraProvider("Smart Witness", "SMART-I Mini WiFi"));
		addProvider(new CameraAxis.CameraProvider("Axis", "Axis IP Camera"));
		addProvider(new CameraHamaEdimaxLogilink.CameraProvider("Micronet", "Micronet SP5532SP/SW"));
		addProvider(new CameraDlinkDcs2230.CameraProvider("eneo", "eneo GXD-1710M/IR"));
		addProvider(new CameraPlanetIcaHm230.CameraProvider("AirLive", "AirLive IP-200"));
		addProvider(new CameraVivotek8000Series.CameraProvider("Vivotek", "Vivotek IP7160"));

		addProvider(new CameraTelesteMpxSeries.CameraProvider("Teleste", "Teleste MPX Series"));
		addProvider(new CameraVstarcamH6837.CameraProvider("Micronet", "Micronet SP5220"));
		addProvider(new CameraCiscoCivsIpc2611.CameraProvider("Cisco", "Cisco CIVS-IPC-2611"));
		addProvider(new CameraAxis241Server.CameraProvider("Axis", "Axis P7214 Video Encoder"));
		addProvider(new CameraPanasonicWjNt304.CameraProvider("Panasonic", "Panasonic WJ-NT304"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("X10", "X10 AirSight"));
		addProvider(new CameraPanasonicWvSeries.CameraProvider("Panasonic", "Panasonic WV Series"));
		addProvider(new CameraMammothTechH264DvrCard.CameraProvider("WatchNET", "WatchNET WTE DVR Card"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Smarthome", "Smarthome IP Cam 75790"));
		addProvider(new CameraLevelOne0030.CameraProvider("LevelOne", "LevelOne FCS-0050"));
		addProvider(new CameraLevelOneFcs3091.CameraProvider("LevelOne", "LevelOne FCS-0071"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Loftek", "Loftek CXS 3200"));
		addProvider(new CameraIcyBoxIbCam200x.CameraProvider("Icy Box", "Icy Box IB-CAM200x"));
		addProvider(new CameraTalosIPCameraH264.CameraProvider("Foscam", "Foscam FI8608"));
		addProvider(new CameraDlinkDcs2230.CameraProvider("DLink", "DLink DCS-2103"));
		addProvider(new CameraEzSyscomPcCardDvr.CameraProvider(" Unknown Brand", "PCBased DVR (EZ Syscom)"));
		addProvider(new CameraPlanetIcaHm230.CameraProvider("Rosewill", "Rosewill RXS-3323"));
		addProvider(new CameraEdimaxIC3010.CameraProvider("Rosewill", "Rosewill RXS-3211"));
		addProvider(new CameraProbePtiH2100.CameraProvider("Secubest", "Probe PTI-H2100"));
		addProvider(new CameraApproLc74xx.CameraProvider("eneo", "eneo GXC-1606M-IR"));
		addProvider(new CameraNuuoDvr.CameraProvider("EZWatch", "EZWatch Pro"));
		addProvider(new CameraUnitekUdrDvr.CameraProvider("UNIMO", "UNIMO UDR-708"));
		
		addProvider(new CameraDigitalEyeDvr.CameraProvider("WebDataTech", "WebDataTech DigitalEye DVR"));
		addProvider(new CameraTalosIPCameraH264.CameraProvider("Foscam", "Foscam FI9820"));
		addProvider(new CameraShixin109HRtsp.CameraProvider("SmartIndustry", "SmartIndustry DOZ27 RTSP"));
		addProvider(new CameraShixin109HRtsp.CameraProvider("EasyN", "EasyN H7 Series"));
		addProvider(new CameraLevelOneType5.CameraProvider("Beward", "Beward BD Series"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("PROCCTV", "PROCCTV Pet'zView"));

		addProvider(new CameraUnknownJa7216nc.CameraProvider(" Unknown Brand", "JA7216NC DVR"));
		addProvider(new CameraVivotek8000Series.CameraProvider("DLink", "DLink DCS-7110"));
		addProvider(new CameraEneoNld1401.CameraProvider("eneo", "eneo NLD/NXC/NXD camera"));
		// This line uses a different nested provider type from its neighbours. addProvider accepts
		// any CameraProviderInterface, so what matters to the factory is only the make-model,
		// category, capabilities and compatible names that type reports.
		addProvider(new CameraAnxinMjpeg.DvrProvider("Beward", "Beward B Series (MJPEG)"));

		addProvider(new CameraDigitalWatchdogIV3377Wtir.CameraProvider("Digital Watchdog", "Digital Watchdog iV3377WTIR"));
		addProvider(new CameraWisonA5P201.CameraProvider(" Unknown Brand", "WS-A5P201"));
		addProvider(new CameraUnknownDvr9108Bweb.CameraProvider(" Unknown Brand", "DVR-9108B"));
		
		
		addProvider(new CameraICatcherConsole.CameraProvider("iCode", "i-Catcher Console"));
		
		addProvider(new CameraPanasonicWvSeries.CameraProvider("Panasonic", "Panasonic BL-VT164"));

		addProvider(new CameraFoscamFiSeries.CameraProvider("Loftek", "Loftek Sentinel D2/D3"));
		addProvider(new CameraDlinkDcs2230.CameraProvider("DLink", "DLink DCS-2130/2210"));
		addProvider(new CameraVivotekPz71x1.CameraProvider("Toshiba", "Toshiba IK-WR14A"));
		addProvider(new CameraApexisApmH804Ws.CameraProvider("X10", "X10 AirSight XX39"));
		addProvider(new CameraDlinkDcs2121Series.CameraProvider("DLink", "DLink DCS-5222L"));
		addProvider(new CameraUnknownIpq1658X.CameraProvider(" Unknown Brand", "IPQ1658X"));
		addProvider(new CameraPanasonicWvSeries.CameraProvider("Panasonic", "Panasonic WV SW155/175"));
		addProvider(new CameraHamaEdimaxLogilink.CameraProvider("Edimax", "Edimax IC-1520"));
		addProvider(new CameraTrendNetIp100n200Series.CameraProvider("TRENDnet", "TRENDnet TV-IP551/651"));
		addProvider(new CameraLevelOneType5.CameraProvider("Planet", "Planet ICA-HM620"));
		addProvider(new CameraTenvisIpRobot3.CameraProvider("Tenvis", "Tenvis IPROBOT3"));
		addProvider(new CameraApexisApmH804Ws.CameraProvider("HooToo", "HooToo HT-IP306"));
		addProvider(new CameraVideoIQRialtoEncoder.CameraProvider("VideoIQ", "VideoIQ Rialto Encoder"));

		addProvider(new CameraIps9xx.CameraProvider("IPS", "IPS 9xx"));
		
		addProvider(new CameraIpCamForIos.CameraProvider("iOS", "ipCam for iOS"));
		addProvider(new CameraAirliveBu3025.CameraProvider("AirLive", "AirLive BU-3025"));
		
		addProvider(new CameraLevelOneFcs3091.CameraProvider("AirLive", "AirLive FE-200"));
		
		addProvider(new CameraSynologySurveillanceStation.CameraProvider("Synology", "Synology Surveillance Station"));
		addProvider(new CameraAonWbc9001.CameraProvider(" Unknown Brand", "AON WBC-9001"));
		
		addProvider(new CameraTalosIPCameraH264LivestreamVideo.CameraProvider("Foscam", "Foscam FI9820 (h264)"));
		addProvider(new CameraTalosIPCameraH264LivestreamVideo.CameraProvider("Foscam", "Foscam FI86XX (h264)"));
		
		addProvider(new CameraDlinkDcs2kTo5kSeries.CameraProvider("Vivotek", "Vivotek FD6122V"));
		addProvider(new CameraIps9xx.CameraProvider("IPS", "IPS EYE01W"));
		
		addProvider(new CameraPlanetIcaHm230.CameraProvider("A-MTK", "A-MTK AMxxxx Series"));
		addProvider(new CameraShixin109HRtsp.CameraProvider("Shixin", "Shixin IP-129H"));
		addProvider(new CameraLevelOneFcs3091.CameraProvider("Planet", "Planet ICA-HM830"));
		addProvider(new CameraPlanetIcaHm230.CameraProvider("AirLive", "AirLive CU/CW-720"));
		addProvider(new CameraZavioB7210.CameraProvider("AirLive", "AirLive BU/DM-720"));
		addProvider(new CameraVisionhitechVn6.CameraProvider("Visionhitech", "Visionhitech VN6 Series"));
		addProvider(new CameraZavioB7210.CameraProvider("Zavio", "Zavio F3110"));
		addProvider(new CameraDlinkDcs3110.CameraProvider("DLink", "DLink DCS-3415"));
		addProvider(new CameraDlinkDcs2121Series.CameraProvider("DLink", "DLink DCS-3430"));
		addProvider(new CameraApproLc74xx.CameraProvider("DLink", "DLink DCS-3710"));
		addProvider(new CameraEdimaxIC3010.CameraProvider("Baudisch", "Baudisch CP-CAM"));
		addProvider(new CameraFoscam9821.CameraProvider("Foscam", "Foscam FI9821"));
		addProvider(new CameraITechDigitalI2i.CameraProvider("iTech Digital", "iTech Digital i2i NVR"));
		addProvider(new CameraVivotekPz71x1.CameraProvider("Vivotek", "Vivotek PZ-81xx"));
		addProvider(new CameraNvs900H.CameraProvider(" Unknown Brand", "NVS-900H"));
		addProvider(new CameraEasyNF2611B.CameraProvider("EasyN", "EasyN F2-M137"));
		
		addProvider(new Camera2nHeliosIp.CameraProvider("2N", "2N Helios IP"));
		
		addProvider(new CameraWisonA5P201.CameraProvider("Jetview", "Jetview M820T1A"));
		addProvider(new CameraQSeeQsws04.CameraProvider("Q-See", "Q-See QSWS04"));
		
		
		addProvider(new CameraIcyBoxIbCam200x.CameraProvider("iMege", "iMege B1/G1/D1/B2/G2/V2/M2/B3/G3/N3"));
		
		addProvider(new CameraIVigiloSmartcam.CameraProvider("iVigilo", "iVigilo Smartcam"));
		addProvider(new CameraSamsungSmeDvr.CameraProvider("KMW", "KMW SPES-NVR-IPXL"));
		addProvider(new CameraNvs900H.CameraProvider(" Unknown Brand", "NVS-365-V01"));
		
		addProvider(new CameraTecVozJpegDvr.CameraProvider("TecVoz", "TECVOZ TEC-480/16H"));
		
		addProvider(new CameraCloudSpyCam.CameraProvider("Android", "Cloud Spy Cam"));
		addProvider(new CameraDropcamWebsite.CameraProvider("Dropcam", "Dropcam Webcam"));
		addProvider(new CameraLevelOneType5.CameraProvider("Grundig", "Grundig GCI (mjpeg)"));
		addProvider(new CameraEasyNF2611B.CameraProvider("EasyN", "EasyN F2-M176"));
		addProvider(new CameraVstarcamH6837V2FoscamClone.CameraProvider("Wanscam", "Wanscam JW0004"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Wanscam", "Wanscam AJC2WA-C198"));
		addProvider(new CameraZoneTriggerWebcam.CameraProvider("Zone Trigger", "Webcam Zone Trigger"));
		addProvider(new CameraIntegraWebEye.CameraProvider("Integra", "Integra WebEye"));
		addProvider(new CameraTalosIPCameraH264LivestreamVideo.CameraProvider("PROCCTV", "PROCCTV H202w"));
		addProvider(new CameraGadspotGs9404.CameraProvider("Gadspot", "Gadspot GS9404"));
		addProvider(new CameraGadspotGs9404.CameraProvider("FUHO", "FUHO VIT-UA626"));
		addProvider(new CameraTrendNetIp410n422Series.CameraProvider("ZyXEL", "ZyXEL CAM5525"));
		addProvider(new CameraIdsSecurityVseCamera.CameraProvider("IDS Security", "IDS VSE Camera"));
		addProvider(new CameraDLinkDcs6010.CameraProvider("DLink", "DLink DCS-6010"));
		addProvider(new CameraFoscam9821.CameraProvider("Foscam", "Foscam FI9802W"));
		addProvider(new CameraItxKmwSpes01.CameraProvider("KMW", "KMW SPES-01"));
		// This line and the next differ only by a leading space in both arguments. As HashMap keys
		// they are distinct, so createCamera reaches a different provider object depending on
		// whether the stored name starts with that space.
		addProvider(new CameraOnvif.CameraProvider(" Unknown Brand", " ONVIF Camera"));
		addProvider(new CameraOnvif.CameraProvider("ONVIF", "ONVIF Camera"));
		addProvider(new CameraIps9xx.CameraProvider("Digitus", "Digitus DN-16027"));
		addProvider(new CameraToshibaIkWp41A.CameraProvider("Toshiba", "Toshiba IK-WP41A"));
		addProvider(new CameraTenvisJpt3815w2013.CameraProvider("Tenvis", "Tenvis JPT3815W 2013"));
		addProvider(new CameraPlanetIcaHm230.CameraProvider("TP-Link", "TP-Link TL-SC3230"));
		addProvider(new CameraUnknownPtcam18.CameraProvider("LevelOne", "LevelOne WCS-6020/6050"));
		addProvider(new CameraVstarcamH6837V2FoscamClone.CameraProvider("Vstarcam", "Vstarcam T Series"));
		addProvider(new CameraTenvisIpRobot3.CameraProvider("Vstarcam", "Vstarcam E7839WI"));
		addProvider(new CameraVstarcamH6837.CameraProvider("Vstarcam", "Vstarcam F6836W"));
		addProvider(new CameraAirliveBu3025.CameraProvider("Planet", "Planet ICA-HM227W"));
		addProvider(new CameraPlanetIcaHm230.CameraProvider("Planet", "Planet ICA-3350V/5350V"));
		addProvider(new CameraTrendNetIp100n200Series.CameraProvider("TRENDnet", "TRENDnet TV-IP751"));
		addProvider(new CameraIps9xx.CameraProvider("Dericam", "Dericam H201"));
		addProvider(new CameraPelcoNetWithMatrixSwitcher.CameraProvider("Pelco", "PelcoNet w/ Matrix Switcher"));
		addProvider(new CameraZavioB7210.CameraProvider("Zavio", "Zavio V1100"));
		addProvider(new CameraVisualintHD.CameraProvider("Visualint", "Visualint HD"));
		addProvider(new CameraVivotekSt7501.CameraProvider("Vivotek", "Vivotek ND8301"));
		addProvider(new CameraPanasonicWvSeries.CameraProvider("Panasonic", "Panasonic WV-ST165"));
		addProvider(new CameraVstarcamH6837V2FoscamClone.CameraProvider("Wanscam", "Wanscam JW0008"));
		addProvider(new CameraHikvisionDs2Cd8153FeNvr.CameraProvider("Swann", "Swann nvr8-7200"));
		addProvider(new CameraVstarcamH6837V2FoscamClone.CameraProvider("Wanscam", "Wanscam HW0021"));
		addProvider(new CameraVstarcamH6837V2FoscamClone.CameraProvider("Wansview", "Wansview NCL610W"));
		addProvider(new CameraWisonA5P201.CameraProvider("arlotto", "arlotto AR series"));
		addProvider(new CameraGrandstreamIpCamera.CameraProvider("Grandstream", "Grandstream GXV3611"));
		addProvider(new CameraGrandstreamIpCamera.CameraProvider("Huacam", "Huacam HCV IP Camera"));
		addProvider(new CameraTalosIPCameraH264.CameraProvider("EasyN", "EasyN H3-P1D3"));
		addProvider(new CameraVstarcamH6837V2FoscamClone.CameraProvider("EasyN", "EasyN T7588 HD"));
		addProvider(new CameraGadspotN1000.CameraProvider("LevelOne", "LevelOne FCS-4000"));
		addProvider(new CameraPanasonicWvSeries.CameraProvider("Panasonic", "Panasonic WV-SP305"));
		addProvider(new CameraProbePtiH2100.CameraProvider("Secubest", "Probe ProbeDigital"));
		addProvider(new CameraEtrovisionEv8580.CameraProvider("Micronet", "Micronet SP5711HDA V3"));
		addProvider(new CameraFritzCamApp.CameraProvider("Android", "FRITZ! Cam App"));
		addProvider(new CameraMessoaNdf831.CameraProvider("KT&C", "KT&C IP Camera"));
		addProvider(new CameraFoscam9805.CameraProvider("Foscam", "Foscam FI9805W"));
		addProvider(new CameraTrendNetIp100n200Series.CameraProvider("DLink", "DLink DCS-50x0"));
		addProvider(new CameraAirliveBu3025.CameraProvider("AirLive", "AirLive BC-5010"));
		addProvider(new CameraBrickComIpCam.CameraProvider("NeoVista", "NeoVista IP Camera"));
		addProvider(new CameraFoscam9805.CameraProvider("Foscam", "Foscam FI9821 V2"));
		addProvider(new CameraTalosIPCameraH264.CameraProvider("Wansview", "Wansview NCM-625W"));
		addProvider(new CameraIps9xx.CameraProvider("Digitus", "Digitus DN-16036"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Elro", "Elro C704IP"));
		addProvider(new CameraDlinkDcs2230.CameraProvider("DLink", "DLink DCS-2132/2332"));
		addProvider(new CameraPanasonicWvSeries.CameraProvider("Panasonic", "Panasonic BB-SC384"));
		addProvider(new CameraTalosIPCameraH264LivestreamVideo.CameraProvider("Acromedia", "Acromedia IN-009"));
		addProvider(new CameraVivotekVs8401.CameraProvider("Vivotek", "Vivotek VS8102 Video Server"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Swann", "Swann ADS440"));
		addProvider(new CameraAirliveBu3025.CameraProvider("Logilink", "Logilink WC0008"));
		addProvider(new CameraHamaEdimaxLogilink.CameraProvider("Edimax", "Edimax IC-7110"));
		addProvider(new CameraTalosIPCameraH264.CameraProvider("INSTAR", "INSTAR IN-5/6/7 Series"));
		addProvider(new CameraTalosIPCameraH264.CameraProvider("IPS", "IPS EA1822"));
		addProvider(new CameraCompro.CameraProvider("Compro", "Compro TN50"));
		addProvider(new CameraCompro.CameraProvider("Compro", "Compro TN500"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Polaroid", "Polaroid IP300B"));
		addProvider(new CameraFoscam9805.CameraProvider("Foscam", "Foscam FI9831W"));
		addProvider(new CameraSamsung2VideoPort.CameraProvider("Samsung", "Samsung SNP-6200RH"));
		addProvider(new CameraHikvisionDs2Cd8153FeNvr.CameraProvider("Interlogix", "Interlogix TruVision DVR 11"));
		addProvider(new CameraHupervision4000.CameraProvider("Hupervision", "Hupervision 4000 DVR PC Card"));
		addProvider(new CameraApexisApmH804Ws.CameraProvider("7Links", "7Links IPC-770HD"));
		addProvider(new CameraYCam.CameraProvider("EyeSpy247", "EyeSpy247 UCam247i"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("EasyN", "EasyN F-M1BF"));
		addProvider(new CameraVivotekTc5333.CameraProvider("Siemens", "Siemens CCIC1410"));
		addProvider(new CameraVivotekTc5333.CameraProvider("Vivotek", "Vivotek TC-5333"));
		addProvider(new CameraLevelOneType5.CameraProvider("Planet", "Planet ICA-H652"));
		addProvider(new CameraFoscam9805.CameraProvider("Foscam", "Foscam FI9826/8"));
		addProvider(new CameraUtissPcDvr.CameraProvider("UTiSS", "UTiSS PC DVR"));
		addProvider(new CameraVstarcamH6837V2FoscamClone.CameraProvider("Wanscam", "Wanscam HW0025"));
		addProvider(new CameraTalosIPCameraH264LivestreamVideo.CameraProvider("IPS", "IPS EA1824"));
		addProvider(new CameraBvusaDvr.CameraProvider("Yudor", "Yudor NVR-04ND"));
		addProvider(new CameraUnknownPtcam18.CameraProvider("Edimax", "Edimax MD-111E"));
		addProvider(new CameraDigieverDsDigistorNvr.CameraProvider("Digiever", "Digiever DS Digistor NVR"));
		addProvider(new CameraTalosIPCameraH264LivestreamVideo.CameraProvider("Tenvis", "Tenvis IPROBOT3 H.264"));
		addProvider(new CameraBrickComIpCam.CameraProvider("Gigamedia", "Gigamedia NC/ND/NM/NT Series"));
		addProvider(new CameraApexisApmH804Ws.CameraProvider("Allnet", "Allnet ALL2212"));
		addProvider(new CameraZavioB7210.CameraProvider("Beward", "Beward N500"));
		addProvider(new CameraFlexWatch.CameraProvider("MicroDigital", "MicroDigital IP Camera"));
		addProvider(new CameraHgcCloudNvr.CameraProvider("HGC", "HGC Cloud NVR"));
		addProvider(new CameraHikvisionDs2Cd8153FeNvr.CameraProvider("LTS", "LTS Platinum DVR/NVR"));
		addProvider(new CameraGrandstreamIpCamera2.CameraProvider("Grandstream", "Grandstream IP Camera (2)"));
		addProvider(new CameraDlinkDcs2121Series.CameraProvider("TRENDnet", "TRENDnet TV-IP862"));
		addProvider(new CameraVivotekVt2000n3000n6000Series.CameraProvider("Vivotek", "Vivotek TC5331"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Apexis", "Apexis APM-J8015"));
		addProvider(new CameraTalosIPCameraH264.CameraProvider("Amovision", "Amovision AM-CPT540"));
		addProvider(new CameraVstarcamH6837V2FoscamClone.CameraProvider("Wanscam", "Wanscam AJ-C2WA-C118"));
		addProvider(new CameraLevelOneType5.CameraProvider("NOVUS", "NOVUS NVIP-2DN4001V"));
		addProvider(new CameraSamsungSmartCam.CameraProvider("Samsung", "Samsung SmartCam"));
		addProvider(new CameraPanasonicWvSeries.CameraProvider("Panasonic", "Panasonic WV SW174"));
		addProvider(new CameraTrendnetTvip310.CameraProvider("TRENDnet", "TRENDnet TV-IP310"));
		addProvider(new CameraPanasonicWvSeries.CameraProvider("Panasonic", "Panasonic BL-VP104"));
		addProvider(new CameraHikvisionDs2Cd8153FeNvr.CameraProvider("Hikvision", "Hikvision DS-72xx Series"));
		addProvider(new CameraRaspberryRPiCam.CameraProvider("Raspberry", "RPi Cam Web Interface"));
		addProvider(new CameraDlinkDcs2121Series.CameraProvider("TRENDnet", "TRENDnet TV-IP762"));
		addProvider(new CameraUnknownPtcam18.CameraProvider("Afreey", "Afreey ANC Series"));
		addProvider(new CameraUnknownPtcam18.CameraProvider("hiQview", "hiQview HIQ-A series"));
		addProvider(new CameraIpCamViewerServer.CameraProvider("Android", "IP Cam Viewer Server"));
		addProvider(new CameraSamsung2VideoPort.CameraProvider("Samsung", "Samsung SNB-3004"));
		addProvider(new CameraTrendNetIp100n200Series.CameraProvider("TRENDnet", "TRENDnet TV-IP851"));
		addProvider(new CameraFoscam9805.CameraProvider("7Links", "7Links IPC-440HD"));
		addProvider(new CameraAirliveBu3025.CameraProvider("Edimax", "Edimax PT-31E"));
		addProvider(new CameraLevelOneType5.CameraProvider("Optica", "Optica B/D Series"));
		addProvider(new CameraHikvisionDs2Cd8153Fe.CameraProvider("Hikvision", "Hikvision DS-2CD8153F-E"));
		// A second nested provider type of the same outer class. Like the other variants, it only
		// has to implement CameraProviderInterface to be filed the same way.
		addProvider(new CameraHikvisionDs2Cd8153Fe.CameraProvider2("Hikvision", "Hikvision DS-2CD2432F-I"));
		addProvider(new CameraHikvisionDs2Cd8153FeNvr.CameraProvider("Lorex", "Lorex LNR300"));
		addProvider(new CameraHikvisionDs2Cd8153Fe.CameraProvider("LTS", "LTS Platinum IP Camera"));
		addProvider(new CameraHikvisionDs2Cd8153Fe.CameraProvider("TRENDnet", "TRENDnet TV-IP310 (RTSP)"));
		addProvider(new CameraTalosIPCameraH264LivestreamVideo.CameraProvider("Amovision", "Amovision AM-Q1039"));
		addProvider(new CameraEneoNld1401.CameraProvider("Vista", "Vista VK2-1080BIR37e"));
		addProvider(new CameraAxis241Server.CameraProvider("Axis", "Axis M7014 Video Encoder"));
		addProvider(new CameraTalosIPCameraH264.CameraProvider("Tenvis", "Tenvis IPROBOT3 H.264 (alt)"));
		addProvider(new CameraApproLc74xx.CameraProvider("DLink", "DLink DCS-2310"));
		addProvider(new CameraCoho3960Hd.CameraProvider("Cohu", "Cohu 3960HD"));
		addProvider(new CameraMarmitekRobocam21.CameraProvider("Micronet", "Micronet SP5521"));
		addProvider(new CameraHikvisionDs2Cd8153FeNvr.CameraProvider("Swann", "Swann HDR8-8200"));
		addProvider(new CameraVstarcamH6837V2FoscamClone.CameraProvider("SmartEye", "SmartEye NCB-541WC"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("HooToo", "HooToo HT-IP006N"));
		addProvider(new CameraJvcVnSeries.CameraProvider("JVC", "JVC VN-X235VPU"));
		addProvider(new CameraTalosIPCameraH264LivestreamVideo.CameraProvider("EasyN", "EasyN H3-V10D"));
		addProvider(new CameraItxKmwSpes01.CameraProvider("ITX", "ITX NMD-2003P"));
		addProvider(new CameraUbiquitiUniVideo.CameraProvider("Ubiquiti", "Ubiquiti UniFi Video/UVC"));
		
		addProvider(new CameraSamsung2VideoPort.CameraProvider("Samsung", "Samsung Camera (2 ActiveX)"));
		
		addProvider(new CameraItxKmwSpes01.CameraProvider("ITX", "ITX NCx/NMx/NSx/NPx Series"));
		
		addProvider(new CameraAxisCameraStation.CameraProvider("Axis", "Axis Camera Station"));
		addProvider(new CameraCompro.CameraProvider("Compro", "Compro IP550"));
		addProvider(new CameraDlinkDcs2121Series.CameraProvider("DLink", "DLink DCS-5635"));
		addProvider(new CameraWisonA5P201.CameraProvider("Planet", "Planet ICA-4130S"));
		addProvider(new CameraCompro.CameraProvider("ZyXEL", "ZyXEL IPC2605N"));
		addProvider(new CameraWodseeWip200Ptd.CameraProvider("Wodsee", "Wodsee WIP200-PTD"));
		addProvider(new CameraHikvisionDs2Cd8153FeNvr.CameraProvider("Swann", "Swann DVR16-1500"));
		addProvider(new CameraEdimax1510.CameraProvider("Edimax", "Edimax IC-1510"));
		addProvider(new CameraLevelOne0030.CameraProvider("Linksys", "Linksys LCAD03FLN"));
		addProvider(new CameraTrendNetIp410n422Series.CameraProvider("Rosewill", "Rosewill RSCM-12002"));
		addProvider(new CameraEasyNF2611B.CameraProvider("Tenvis", "Tenvis JPT3815W 2014"));
		addProvider(new CameraEdimaxIC3010.CameraProvider("AirLive", "AirLive WL-1200CAM"));
		addProvider(new CameraHikvisionDs2Cd8153FeNvr.CameraProvider("Hikvision", "Hikvision DS-76xx NVR"));
		addProvider(new CameraTalosIPCameraH264LivestreamVideo.CameraProvider("HooToo", "HooToo HT-IP211HDP"));
		addProvider(new CameraBvusaDvr.CameraProvider("Active Vision", "Active Vision ACC-V11"));
		addProvider(new CameraKsenosVmsMobile.CameraProvider("Ksenos", "Ksenos VMS w/Mobile Port"));
		addProvider(new CameraMarmitekRobocam21.CameraProvider("DLink", "DLink DCS-935"));

		addProvider(new CameraJvcEverio.CameraProvider("JVC", "JVC Everio"));
		addProvider(new CameraSamsungSnb6004.CameraProvider("Samsung", "Samsung SNB-6004"));
		addProvider(new CameraSamsungSnb6004.CameraProvider("GOLDfunk", "GOLDfunk GOLDcam 1.01"));
		addProvider(new CameraSamsungSnb6004.CameraProvider("Samsung", "Samsung Camera (2 RTSP)"));
		addProvider(new CameraSamsungSnb6004.CameraProvider("Samsung", "Samsung SNH-E6440BN"));
		addProvider(new CameraMarmitekRobocam21.CameraProvider("TRENDnet", "TRENDnet TV-VS1P"));
		addProvider(new CameraApexisApmH804Ws.CameraProvider("Loftek", "Loftek Aegis"));
		addProvider(new CameraHikvisionDs2Cd8153Fe.CameraProvider("TRENDnet", "TRENDnet TV-IP450 (RTSP)"));
		addProvider(new CameraApproLc74xx.CameraProvider("DLink", "DLink DCS-6513"));
		addProvider(new CameraHamaEdimax7001.CameraProvider("Edimax", "Edimax IC-3140"));
		addProvider(new CameraRemoteSight.CameraProvider("Bensoftware", "Bensoftware RemoteSight"));
		addProvider(new CameraVstarcamH6837v2Min.CameraProvider(" Unknown Brand", "SimpleEye"));
		addProvider(new CameraBoschVjtNvr.CameraProvider("Bosch", "Bosch VJT-XTCXF NVR"));
		addProvider(new CameraDlinkDcs2121Series.CameraProvider("DLink", "DLink DCS-7010"));
		addProvider(new CameraVstarcamH6837V2FoscamClone.CameraProvider("ZiLink", "ZiLink DH42S"));
		addProvider(new CameraWisonA5P201.CameraProvider(" Unknown Brand", "IPCX-HD20M410"));
		addProvider(new CameraActi.CameraProvider("LevelOne", "LevelOne FCS-5053"));
		addProvider(new CameraFoscam9805.CameraProvider("Foscam", "Foscam FI9803/9853"));
		addProvider(new CameraTalosIPCameraH264LivestreamVideo.CameraProvider("Wansview", "Wansview NCM-629W"));
		addProvider(new CameraHamaEdimax7001.CameraProvider("Edimax", "Edimax IC-7001"));
		addProvider(new CameraFoscam9821.CameraProvider("7Links", "7Links IPC-260"));
		addProvider(new CameraUbiquitiUniVideoNvr.CameraProvider("Ubiquiti", "Ubiquiti UniFi Video NVR"));
		addProvider(new CameraTenvis3915w2015.CameraProvider("Tenvis", "Tenvis JPT3815W 2015"));
		addProvider(new CameraWisonA5P201.CameraProvider("Milesight", "Milesight Camera"));
		addProvider(new CameraTrendnetTvip310.CameraProvider("TRENDnet", "TRENDnet TV-IP311"));
		addProvider(new CameraMilesightSpeedDome.CameraProvider("Milesight", "Milesight SpeedDome"));
		addProvider(new CameraWodseeWip200Ptd.CameraProvider("IPCC", "IPCC-20xx/23xx/96xx"));
		addProvider(new CameraIps9xx.CameraProvider("IPCC", "IPCC-H01/02"));
		addProvider(new CameraTalosIPCameraH264LivestreamVideo.CameraProvider("IPCC", "IPCC-B12/D13"));
		addProvider(new CameraWisonA5P201.CameraProvider("Shany", "Shany SNC-218"));
		addProvider(new CameraZavioB7210.CameraProvider("Zavio", "Zavio F3210"));
		addProvider(new CameraArtecoNvr.CameraProvider("Arteco", "Arteco NVR"));
		addProvider(new CameraFoscam9805.CameraProvider("Foscam", "Foscam C1"));
		addProvider(new CameraTpLinkNc200.CameraProvider("TP-Link", "TP-Link NC200"));
		addProvider(new CameraDlinkDcs2121Series.CameraProvider("DLink", "DLink DCS-5029"));
		addProvider(new CameraGrandstreamIpCamera.CameraProvider("Legrand", "Legrand CM7100"));
		addProvider(new CameraTalosIPCameraH264LivestreamVideo.CameraProvider("Zoneway", "Zoneway NC6xx"));
		addProvider(new CameraTalosIPCameraH264LivestreamVideo.CameraProvider("Zoneway", "Zoneway NC8xx"));
		addProvider(new CameraHsScb405Ip.CameraProvider(" Unknown Brand", "HS-SCB405IP"));
		addProvider(new CameraTenvis3915w2015.CameraProvider("Tenvis", "Tenvis TR3818-P2P"));
		addProvider(new CameraTalosIPCameraH264.CameraProvider("Tenvis", "Tenvis IP391W"));
		

		addProvider(new CameraItxKmwSpes01.CameraProvider("GANZ", "GANZ PixelPro Series"));
		addProvider(new CameraSamsungSmeDvr.CameraProvider("GANZ", "GANZ DR/NR Series"));
		addProvider(new CameraSuperCircuitsBlkIps101.CameraProvider("GANZ", "GANZ GXi Series"));
		addProvider(new CameraVstarcamH6837VcH264.CameraProvider("Vstarcam", "Vstarcam C7837"));
		addProvider(new CameraTalosIPCameraH264LivestreamVideo.CameraProvider("Tenvis", "Tenvis JPT3815W-HD"));
		addProvider(new CameraIpCamSensticForIos.CameraProvider("iOS", "Senstic IP Cam for iOS"));

		addProvider(new CameraICanTekICanView.CameraProvider("Inscape Data", "Inscape Data NVC3018/3026"));

		addProvider(new CameraFoscam9805.CameraProvider("Foscam", "Foscam FI990x"));
		addProvider(new CameraWodseeWip200Ptd.CameraProvider("IPCC", "IPCX-57S"));
		addProvider(new CameraTalosIPCameraH264LivestreamVideo.CameraProvider("HooToo", "HooToo HT-IP008HDP"));
		addProvider(new CameraFoscam9805.CameraProvider("Foscam", "Foscam R2"));
		addProvider(new CameraPanasonicWvSeries.CameraProvider("Panasonic", "Panasonic WV-SF138"));
		addProvider(new CameraMobotixMSeries.CameraProvider("Mobotix", "Mobotix D12"));
		addProvider(new CameraTalosIPCameraH264LivestreamVideo.CameraProvider("Wanscam", "Wanscam HW0038"));
		addProvider(new CameraVstarcamH6837VcH264.CameraProvider("Vstarcam", "Vstarcam C7816"));
		addProvider(new CameraDlinkDcs2121Series.CameraProvider("DLink", "DLink DCS-5009"));
		addProvider(new CameraTrendnetTvip310.CameraProvider("ABUS", "ABUS TVIP11560"));
		addProvider(new CameraHamaEdimax7001.CameraProvider("Edimax", "Edimax IC-7113"));
		addProvider(new CameraTalosIPCameraH264LivestreamVideo.CameraProvider("Wanscam", "Wanscam HW0023"));
		addProvider(new CameraRaspberryRPiCam.CameraProvider("Raspberry", "RPi Cam Web v6"));
		addProvider(new CameraVstarcamH6837V2FoscamClone.CameraProvider("IPCC", "IPCC-7210W"));
		
		addProvider(new CameraISmartZonC8001DN2.CameraProvider(" Unknown Brand", "C8001DN2"));
		addProvider(new CameraPanasonicWvSeries.CameraProvider("Panasonic", "Panasonic BL-VP101"));
		addProvider(new CameraVstarcamH6837V2FoscamClone.CameraProvider("SunEyes", "SunEyes T Series (vga)"));
		addProvider(new CameraVstarcamH6837VcH264.CameraProvider("SunEyes", "SunEyes T Series (hd)"));
		addProvider(new CameraTalosIPCameraH264LivestreamVideo.CameraProvider("SunEyes", "SunEyes P Series"));
		addProvider(new CameraTalosIPCameraH264.CameraProvider("SunEyes", "SunEyes V Series"));
		addProvider(new CameraApproLc74xx.CameraProvider("DLink", "DLink DCS-4602"));
		addProvider(new CameraTalosIPCameraH264LivestreamVideo.CameraProvider("IPCC", "IPCC-7210W v2"));
		
		addProvider(new CameraIpCameraForIos.CameraProvider("iOS", "iPCamera for iOS"));
		
		addProvider(new CameraFoscam9805Rtsp.CameraProvider("Foscam", "Foscam FI99xx RTSP over HTTP"));
		addProvider(new CameraFoscam9805Rtsp.CameraProvider("Foscam", "Foscam C1/R2 RTSP over HTTP"));

		addProvider(new CameraVstarcamH6837VcH264.CameraProvider("ZiLink", "ZiLink DH43S"));
		
		addProvider(new CameraTalosIPCameraH264LivestreamVideo.CameraProvider("Microseven", "Microseven M7 (v2)"));

		addProvider(new CameraFoscam9805Rtsp.CameraProvider("Foscam", "Foscam C1/R2 RTSP over TCP"));

		addProvider(new CameraLevelOneType5.CameraProvider("Brickcom", "BrickCom OSD-200A"));
		addProvider(new CameraAirliveBu3025.CameraProvider("Comtrend", "Comtrend MB-21/MD-21/VD-21"));
		addProvider(new CameraAirliveBu3025.CameraProvider("Comtrend", "Comtrend VD-21IRVF"));
		addProvider(new CameraDlinkDcs2121Series.CameraProvider("DLink", "DLink DCS-2630L"));
		addProvider(new CameraWodseeWip200Ptd.CameraProvider("IPCC", "IPCC-9610 v2"));
		addProvider(new CameraTenvisJpt3815w2013.CameraProvider("Mustcam", "Mustcam H80x"));
		addProvider(new CameraApexisApmH804Ws.CameraProvider("Apexis", "Apexis AH9063CW"));
		addProvider(new CameraDlinkDcs2230.CameraProvider("DLink", "DLink DCS-2330"));
		addProvider(new CameraDlinkDcs2121Series.CameraProvider("DLink", "DLink DVS-310"));
		addProvider(new CameraBoschDvr.CameraProvider("Bosch", "Bosch VIP X1/X2"));
		addProvider(new CameraWodseeWip200Ptd.CameraProvider("Zoneway", "Zoneway NC740"));
		addProvider(new CameraTalosIPCameraH264LivestreamVideo.CameraProvider("Wanscam", "Wanscam HW0025 v2"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("Maginon", "Maginon Supra IPC-1/10/100"));
		addProvider(new CameraVstarcamH6837V2FoscamClone.CameraProvider("Maginon", "Maginon Supra IPC-10AC"));
		addProvider(new CameraEneoNld1401.CameraProvider("Speco Tech", "Speco Tech VIP2PTZ12X"));
		addProvider(new CameraUbiquitiUniFiMicro.CameraProvider("Ubiquiti", "Ubiquiti UniFi v3.2+"));
		addProvider(new CameraFoscamFiSeries.CameraProvider("INSTAR", "INSTAR IN-4010 (v2)"));
		addProvider(new CameraDoorBird.CameraProvider("DoorBird", "DoorBird B10X/D10X/D20X"));
		addProvider(new CameraFoscam9805.CameraProvider("Insteon", "Insteon HD Camera"));
		addProvider(new CameraTrendNetIp100n200Series.CameraProvider("DLink", "DLink DCS-5009L"));
		addProvider(new CameraTpLinkNc230.CameraProvider("TP-Link", "TP-Link NC230"));
		addProvider(new CameraDlinkDcs2121Series.CameraProvider("DLink", "DLink DCS-936L"));
		addProvider(new CameraTalosIPCameraH264LivestreamVideo.CameraProvider("EasyN", "EasyN Mini 20W"));
		addProvider(new CameraFoscam9805Rtsp.CameraProvider("Foscam", "Foscam R4"));
		addProvider(new CameraTalosIPCameraH264LivestreamVideo.CameraProvider("Wanscam", "Wanscam HW0045"));
		addProvider(new CameraDLinkDcs960.CameraProvider("DLink", "DLink DCS-960"));
		addProvider(new CameraTalosIPCameraH264LivestreamVideo.CameraProvider("Escam", "Escam QD900"));

		addProvider(new CameraDlinkDcs3110.CameraProvider("Alarm.com", "Alarm.com ADC-V510"));
		addProvider(new CameraHikvisionDs2Cd8153Fe.CameraProvider("TRENDnet", "TRENDnet TV-IP262 Series"));
		addProvider(new CameraHamaEdimax7001.CameraProvider("Edimax", "Edimax IC-5150"));
		addProvider(new CameraAxisCompanionDomeV.CameraProvider("Axis", "Axis Companion Dome V"));
		addProvider(new CameraApexisApmH804Ws.CameraProvider("Logilink", "Logilink WC0048"));
		addProvider(new CameraDlinkDcs2121Series.CameraProvider("TRENDnet", "TRENDnet TV-IP562/572"));
		addProvider(new CameraTalosIPCameraH264LivestreamVideo.CameraProvider("Floureon", "Floureon SD27W"));
		addProvider(new CameraApexisApmH804Ws.CameraProvider("Sumpple", "Sumpple S610"));
		addProvider(new CameraTpLinkNc230.CameraProvider("TP-Link", "TP-Link NC450"));
		addProvider(new CameraTrendNetIp100n200Series.CameraProvider("DLink", "DLink DCS-5030L"));
		addProvider(new CameraSynologySurveillanceStation8.CameraProvider("Synology", "Synology Surveillance Station 8"));
		addProvider(new CameraSynologySurveillanceStationApi.CameraProvider("Synology", "Synology Surveillance Station (API)"));
		addProvider(new CameraTalosIPCameraH264LivestreamVideo.CameraProvider("Heden", "Heden CAMHD05MD0"));
		addProvider(new CameraRaspberryRPiMotion.CameraProvider("Raspberry", "RPi Motion"));
		addProvider(new CameraReolinkC2.CameraProvider("Reolink", "Reolink C2"));
		addProvider(new CameraUniviewNvr304.CameraProvider("Uniview", "Uniview NVR304"));
		addProvider(new CameraYCam.CameraProvider("Sharx", "Sharx SCNC2700"));
		addProvider(new CameraTalosIPCameraH264LivestreamVideo.CameraProvider("Dericam", "Dericam P2"));
		addProvider(new CameraGrandstreamIpCamera.CameraProvider("Grandstream", "Grandstream GXV3610_FHD v2"));
		addProvider(new CameraFoscam9805.CameraProvider("Foscam", "Foscam FI992x"));
		addProvider(new CameraPanasonicWvSeries.CameraProvider("Panasonic", "Panasonic WV-SW559"));
		addProvider(new CameraApexisApmH804Ws.CameraProvider("X10", "X10 AirSight XX69A"));
		addProvider(new CameraTechviewQc3860.CameraProvider("TECHview", "TECHview QC-3860"));
		addProvider(new CameraQnapQvrPro.CameraProvider("QNAP", "QNAP QVR Pro"));
		addProvider(new CameraIpcNdr809.CameraProvider(" Unknown Brand", "NDR-809"));
		addProvider(new CameraXiaomiDafangHacks.CameraProvider("Xiaomi", "Xiaomi Dafang Hacks"));
		// Another nested provider variant. The factory treats it exactly like the CameraProvider
		// entries around it.
		addProvider(new CameraBoschIpCamera.CameraProviderDvr("Bosch", "Bosch VIP X1600"));
		addProvider(new CameraMilesightBSeries.CameraProvider("Milesight", "Milesight B Series Camera"));
		addProvider(new CameraReolinkC2.CameraProvider("Reolink", "Reolink RLC-422"));
		addProvider(new CameraTalosIPCameraH264LivestreamVideo.CameraProvider("ZiLink", "ZiLink DH43H"));
		addProvider(new CameraInesunIns360.CameraProvider("Inesun", "Inesun INS-360AE"));
		addProvider(new CameraMobotixMSeries.CameraProvider("Mobotix", "Mobotix S15"));
		addProvider(new CameraZoneminderApi.CameraProvider("Zoneminder", "Zoneminder Server API"));
		addProvider(new CameraKkMoonIpg7820.CameraProvider(" Unknown Brand", "IPG-7820"));
		addProvider(new CameraPanasonicWjNt304.CameraProvider("Panasonic", "Panasonic WV-X8570N"));
		addProvider(new CameraDlinkDcs2121Series.CameraProvider("DLink", "DLink DCS-8525"));



		// From here on, the second argument is a .txt file name rather than a model string as in
		// the entries above. The generic provider class is reused for most of these, with separate
		// classes for a few of the first arguments.
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,WA", "tc_us_wa.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,CA", "tc_us_ca.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,GA", "tc_us_ga.txt"));
		addProvider(new CameraTrafficCamsUsNy.CameraProvider("Traffic Cams US,NY", "tc_us_ny.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,NJ", "tc_us_nj.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams UK", "tc_uk.txt"));
		addProvider(new CameraTrafficCamsUsMa.CameraProvider("Traffic Cams US,MA", "tc_us_ma.txt"));
		addProvider(new CameraTrafficCamsUsTx.CameraProvider("Traffic Cams US,TX", "tc_us_tx.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Spain", "tc_spain.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Germany", "tc_germany.txt"));
		addProvider(new CameraTrafficCamsFrance.CameraProvider("Traffic Cams France", "tc_france.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Netherlands", "tc_netherlands.txt"));
		addProvider(new CameraTrafficCamsCanada.CameraProvider("Traffic Cams Canada", "tc_canada.txt"));

		// g_bIgnoreTL is read only here and at the second guarded line, during construction.
		// Changing it after getSingleton has built the factory has no effect; with its default of
		// true this registration is skipped.
		if (!g_bIgnoreTL) {
			addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,VA", "tc_us_va.txt"));
		}

		// The registrations around the guarded lines run unconditionally, so the flag removes only
		// those two entries and leaves the order of the rest intact.
		addProvider(new CameraTrafficCamsUsMd.CameraProvider("Traffic Cams US,MD/Wash.DC", "tc_us_md.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Australia", "tc_australia.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,OH", "tc_us_oh.txt"));
		addProvider(new CameraTrafficCamsUsTn.CameraProvider("Traffic Cams US,TN", "tc_us_tn.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,HI", "tc_us_hi.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,PA", "tc_us_pa.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,AZ", "tc_us_az.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,IL", "tc_us_il.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,CO", "tc_us_co.txt"));

		// The second and last use of g_bIgnoreTL. Both guarded registrations must change together
		// if the flag's meaning changes.
		if (!g_bIgnoreTL) {
			addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,NV", "tc_us_nv.txt"));
		}

		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,KY", "tc_us_ky.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,FL", "tc_us_fl.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,KS/MO", "tc_us_ksmo.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,MN", "tc_us_mn.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,OR", "tc_us_or.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,WI", "tc_us_wi.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,NH", "tc_us_nh.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,IA", "tc_us_ia.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,MI", "tc_us_mi.txt"));
		addProvider(new CameraTrafficCamsUsMo.CameraProvider("Traffic Cams US,MO", "tc_us_mo.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,NC", "tc_us_nc.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,SC", "tc_us_sc.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,LA", "tc_us_la.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,AL", "tc_us_al.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,CT", "tc_us_ct.txt"));
		addProvider(new CameraTrafficCamsUsOk.CameraProvider("Traffic Cams US,OK", "tc_us_ok.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Denmark", "tc_denmark.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Thailand", "tc_thailand.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,MS", "tc_us_ms.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Argentina", "tc_argentina.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,NM", "tc_us_nm.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,UT", "tc_us_ut.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Norway", "tc_norway.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Scotland", "tc_scotland.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Malaysia", "tc_malaysia.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,RI", "tc_us_ri.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,NE", "tc_us_ne.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,SD", "tc_us_sd.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Sweden", "tc_sweden.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams New Zealand", "tc_newzealand.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Finland", "tc_finland.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Taiwan", "tc_taiwan.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Slovenia", "tc_slovenia.txt"));
		addProvider(new CameraTrafficCamsBelgium.CameraProvider("Traffic Cams Belgium", "tc_belgium.txt"));
		addProvider(new CameraTrafficCamsUsMt.CameraProvider("Traffic Cams US,MT", "tc_us_mt.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Brazil", "tc_brazil.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,ID", "tc_us_id.txt"));
		addProvider(new CameraTrafficCamsUsAk.CameraProvider("Traffic Cams US,AK", "tc_us_ak.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Mexico", "tc_mexico.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Switzerland", "tc_switzerland.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,WY", "tc_us_wy.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Greece", "tc_greece.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Czech", "tc_czech.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Luxembourg", "tc_luxembourg.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,ND", "tc_us_nd.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Kenya", "tc_kenya.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,ME", "tc_us_me.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams US,VT", "tc_us_vt.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Russia", "tc_russia.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Austria", "tc_austria.txt"));
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Ukraine", "tc_ukraine.txt"));
		// These entries come last, so when compatible names are gathered they are reached after
		// every device provider and can only claim alternate names that no earlier provider took.
		addProvider(new CameraTrafficCamsGeneric.CameraProvider("Traffic Cams Estonia", "tc_estonia.txt"));
	}

    /**
     * Files one provider into all the pre-sort collections. It has no duplicate check, and it
     * calls getCameraMakeModel three times, so the provider must return the same string each time.
     */
    void addProvider(CameraProviderInterface provider)
    {
        // The list keeps every registration in order; getSortedMakeModelsWithCompatibles depends
        // on that order.
        m_listProviders.add(provider);
        // A repeated make-model silently replaces the earlier map entry, while the list above
        // still holds both objects.
        m_mapMakeModelProviders.put(provider.getCameraMakeModel(), provider);

        String category = provider.getCategory();
        // capability 2048 marks a web cam rather than an ip camera
        boolean bIsWebCam = provider.hasCapability(2048);
        // Each provider lands in exactly one of the two type lists, decided by capability 2048, so
        // web cams never appear in the ip-camera arrays and vice versa.
        if (bIsWebCam) {
            _preWebCams.add(provider.getCameraMakeModel());
            _preWebCamCategories.add(category);
        } else {
            _preIpCams.add(provider.getCameraMakeModel());
            _preIpCamCategories.add(category);
        }

        // Get-or-create: a category's list is made on its first provider and reused for every
        // later provider reporting the same category string, compared exactly.
        List<String> cams = _preCategorizedProviders.get(category);
        if (cams == null) {
            cams = new ArrayList<>();
            _preCategorizedProviders.put(category, cams);
        }
        // The make-model is appended even if already present, so the per-category array can hold
        // duplicates if a model string is reused.
        cams.add(provider.getCameraMakeModel());

        // force the sorted arrays to be rebuilt
        _categorizedProviders = null;
    }

    /**
     * Rebuilds the per-category map and the four type arrays only when _categorizedProviders is
     * null. Because addProvider clears that field on every call, the constructor's registrations
     * cost a single rebuild on first use, not one per line. It takes no lock.
     */
    void buildArrayLists()
    {
        if (_categorizedProviders == null) {
            String[] arrProviders;
            List<String> providers;

            // A new map replaces the old one, so an array handed out earlier by
            // getCategoryMakeModels keeps its old contents.
            _categorizedProviders = new HashMap<>();
            for (String category : _preCategorizedProviders.keySet()) {
                providers = _preCategorizedProviders.get(category);
                arrProviders = providers.toArray(new String[0]);
                // With CASE_INSENSITIVE_ORDER, "ab" sorts before "AC", because 'b' and 'c' are
                // compared after folding case; natural String order would put "AC" first, since
                // 'A' (65) comes before 'a' (97).
                Arrays.sort(arrProviders, String.CASE_INSENSITIVE_ORDER);
                _categorizedProviders.put(category, arrProviders);
            }
            // Sorts the pending list in place and then takes an array snapshot, so the list stays
            // sorted up to the next append.
            Collections.sort(_preIpCams, String.CASE_INSENSITIVE_ORDER);
            _ipCameraMakeModels = _preIpCams.toArray(new String[0]);
            // The set yields its categories in no defined order, so the array is sorted after
            // conversion, not before.
            _ipCamCategories = _preIpCamCategories.toArray(new String[0]);
            Arrays.sort(_ipCamCategories, String.CASE_INSENSITIVE_ORDER);

            // Same sequence for web cams: sort the list in place, snapshot it, then sort the
            // category array built from the set.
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
        // Returns the internal array itself, not a copy. Callers must not write into it, or later
        // calls and getSortedMakeModelsWithCompatibles would see the change.
        buildArrayLists();

        return bSelectWebCams ? _webCameraMakeModels : _ipCameraMakeModels;
    }

    // returns list of all of the categories that exist in the getCameraMakeModel list
    public String[] getCameraCategories(boolean bSelectWebCams)
    {
        // Categories come from a set, so each appears once. With no providers of the requested
        // type, the result is an empty array, not null.
        buildArrayLists();

        return bSelectWebCams ? _webCamCategories : _ipCamCategories;
    }

    // returns list of all of the make models within a specific category
    public String[] getCategoryMakeModels(String category)
    {
        buildArrayLists();

        // Returns null for a category with no registered provider; the key comparison is exact.
        // Compatible alternate names are not included here; getCompatibleCategoryMakeModels
        // returns the lists that hold them.
        String[] output = _categorizedProviders.get(category);
        return output;
    }

    /**
     * Exact-string lookup in m_mapMakeModelProviders. A repeated make-model returns the provider
     * registered last.
     */
    public CameraProviderInterface getProvider(String strCameraMakeModel)
    {
        CameraProviderInterface output = null;
        // A null name returns null without touching the map.
        if (strCameraMakeModel != null) {
            output = m_mapMakeModelProviders.get(strCameraMakeModel);
        }
        return output;
    }

    /**
     * Resolves a make-model to a provider and delegates camera creation to it. Example: if some
     * provider declares a compatible name "X" served by "Y", then createCamera(ctx, "X", ...)
     * finds no provider for "X", maps "X" to "Y", and calls Y's provider with "Y" as the model
     * string. The result is null when the name is null, when neither lookup finds a provider, or
     * when the provider returns null.
     */
    public CameraInterface createCamera(Context context, String strCameraMakeModel, String strUrlRoot, String strUsername, String strPassword, String strCamInstance)
    {
        CameraInterface output = null;

        if (strCameraMakeModel != null) {
            // A direct match always wins, even when the same string is also declared as a
            // compatible name.
            CameraProviderInterface provider = getProvider(strCameraMakeModel);
            if (provider == null) {
                // Called for its side effect: _mapTypeToCompatibleType is null until this build
                // has run, and the call is cheap once it has.
                getSortedMakeModelsWithCompatibles();
                Map<String, String> mapTypeToCompatibleType = getMapTypeToCompatibleType();
                String strCompatibleType = mapTypeToCompatibleType != null ? mapTypeToCompatibleType.get(strCameraMakeModel) : null;
                // A compatible name whose target is not a registered make-model leaves provider
                // null, and the method returns null.
                if (strCompatibleType != null) {
                    provider = getProvider(strCompatibleType);
                    if (provider != null) {
                        // The provider receives the resolved name, not the one the caller passed,
                        // so it sees only make-models it registered under.
                        strCameraMakeModel = strCompatibleType;
                    }
                }
            }
            if (provider != null) {
                // A null context is passed through unchanged. Otherwise the camera receives the
                // application-wide context instead of a possibly shorter-lived component's
                // context.
                if (context != null) {
                    context = context.getApplicationContext();
                }
                output = provider.createCamera(context, strCameraMakeModel, strUrlRoot, strUsername, strPassword, strCamInstance);
                if (output != null) {
                    // The instance string is passed to the provider and then set again on the
                    // returned camera, so the camera carries it whatever the provider did with it.
                    output.setCamInstance(strCamInstance);
                }
            }
        }

        return output;
    }

    /**
     * Builds a text listing of web-cam make-models, grouped under a header made of each item's
     * first two space-separated words. A new header is written whenever that prefix differs from
     * the previous item's, so the grouping depends on the sorted order from getCameraMakeModels
     * keeping equal prefixes together.
     */
    public String getWebCamLocationDescriptions()
    {
        // Starts as null, so the first item's prefix never equals it and always gets a header.
        String strLastCat = null;

        // Reads the singleton's arrays, not this instance's; for the normal instance from
        // getSingleton they are the same.
        String[] arr = getSingleton().getCameraMakeModels(true);
        StringBuilder buf = new StringBuilder();

        int iStart;
        for(String item : arr)
        {
            // For an item "Ab Cd Ef Gh", the first search finds the space at index 2, the second
            // finds the one at 5, the prefix is "Ab Cd", and "Ef Gh" is written under it.
            iStart = item.indexOf(' ');
            iStart = item.indexOf(' ', iStart+1);
            // Requires at least two spaces in every web-cam make-model. With fewer, the second
            // search returns -1, and substring(0, -1) throws StringIndexOutOfBoundsException.
            String strCat = item.substring(0,iStart);
            // Each header is preceded by an empty line and followed by a colon and newline; the
            // items below it are indented with one tab.
            if ( ! strCat.equals(strLastCat) ) { buf.append('\n').append(strCat).append(":\n"); }
            strLastCat = strCat;
            buf.append('\t').append(item.substring(iStart+1)).append('\n');
        }

        String strTemp = buf.toString();
        return strTemp;
    }

    /**
     * Lists the sorted ip-camera categories one per line, each followed by a newline. With no
     * categories, the result is an empty string.
     */
    public String getIpCamMakeModelDescriptions()
    {
        String[] arr = getSingleton().getCameraCategories(false);
        StringBuilder buf = new StringBuilder();

        for(String item : arr)
        {
            // Every line, the last included, ends in a newline, so callers that join or split the
            // text see a trailing empty segment.
            buf.append(item); buf.append('\n');
        }

        String strTemp = buf.toString();
        return strTemp;
    }

    /**
     * Builds, once, the combined sorted list of ip-camera make-models plus the compatible
     * alternate names, together with the per-category arrays, the category array and the
     * alternate-to-real map that go with it. Later calls return the stored array. Registrations
     * made after the first build are not added.
     */
    public String[] getSortedMakeModelsWithCompatibles()
    {
        // Unlocked first check: once the array exists, callers skip the lock entirely.
        if (_arrSortedMakeModelsWithCompatibles == null) {
            // The plain arrays are built before the lock is taken, because the copy below reads
            // _preCategorizedProviders and getCameraMakeModels(false).
            buildArrayLists();

            synchronized (this) {
                // Second check under the lock, so two threads racing past the first check still
                // build only once.
                if (_arrSortedMakeModelsWithCompatibles == null) {
                    ArrayList<String> listModelsCopy;
                    Map<String, List<String>> compatiblePreCategorizedProviders = new HashMap<>();
                    // Copies each category's list so that adding compatible names below leaves
                    // _preCategorizedProviders, and so the plain arrays, free of them.
                    for (String strMake : _preCategorizedProviders.keySet()) {
                        List<String> listModels = _preCategorizedProviders.get(strMake);
                        listModelsCopy = new ArrayList<>(listModels);
                        compatiblePreCategorizedProviders.put(strMake, listModelsCopy);
                    }
                    // Seeded from ip-camera categories only. Web-cam categories still get arrays
                    // in _compatibleCategorizedProviders, because the copy above includes every
                    // category, but they do not appear in _compatibleIpCamCategories.
                    Set<String> setCompatibleIpCamCategories = new HashSet<>(_preIpCamCategories);
                    ArrayList<String> arrMakeModels = new ArrayList<>();
                    // Copies the ip-camera array into a new list, so the sort below does not
                    // reorder the array that getCameraMakeModels hands out.
                    for (String strMakeModel : getSingleton().getCameraMakeModels(false)) {
                        arrMakeModels.add(strMakeModel);
                    }

                    // Created fresh inside the lock, on the only run that passes both null checks.
                    _mapTypeToCompatibleType = new HashMap<>();

                    List<String> cams;
                    for (CameraProviderInterface provider : m_listProviders) {
                        // A provider with no compatible names returns null here and is skipped.
                        CameraProviderInterface.CompatibleMakeModel[] compatibleMakeModels = provider.getCompatibleMakeModels();
                        if (compatibleMakeModels != null) {
                            for (CameraProviderInterface.CompatibleMakeModel compatibleMakeMode : compatibleMakeModels) {
                                // First declaration wins: if two providers list the same alternate
                                // name, only the one earlier in m_listProviders is recorded, and
                                // the name is added to the lists once. The test is against this
                                // map only, so an alternate name equal to a registered make-model
                                // is still added; createCamera then prefers the registered one,
                                // because it tries the direct lookup first.
                                if (!_mapTypeToCompatibleType.containsKey(compatibleMakeMode._strMakeModel)) {
                                    // Filed under the make given with the alternate name. That may
                                    // be a category no registered provider uses, in which case a
                                    // new list is created for it.
                                    cams = compatiblePreCategorizedProviders.get(compatibleMakeMode._strMake);
                                    if (cams == null) {
                                        cams = new ArrayList<>();
                                        compatiblePreCategorizedProviders.put(compatibleMakeMode._strMake, cams);
                                    }
                                    cams.add(compatibleMakeMode._strMakeModel);
                                    setCompatibleIpCamCategories.add(compatibleMakeMode._strMake);
                                    arrMakeModels.add(compatibleMakeMode._strMakeModel);
                                    // Records the target name as given. Whether it is registered
                                    // is checked only when the name is used, by createCamera and
                                    // by the capability table.
                                    _mapTypeToCompatibleType.put(compatibleMakeMode._strMakeModel, compatibleMakeMode._strMakeModelCompatible);
                                }
                            }
                        }
                    }
                    // Same case-insensitive order as the plain arrays, so real and alternate names
                    // interleave alphabetically.
                    Collections.sort(arrMakeModels, String.CASE_INSENSITIVE_ORDER);
                    _arrSortedMakeModelsWithCompatibles = arrMakeModels.toArray(new String[0]);

                    String[] arrProviders;
                    List<String> providers;

                    _compatibleCategorizedProviders = new HashMap<>();
                    // Each category's merged list is converted and sorted on its own, as
                    // buildArrayLists does for the plain lists.
                    for (String category : compatiblePreCategorizedProviders.keySet()) {
                        providers = compatiblePreCategorizedProviders.get(category);
                        arrProviders = providers.toArray(new String[0]);
                        Arrays.sort(arrProviders, String.CASE_INSENSITIVE_ORDER);
                        _compatibleCategorizedProviders.put(category, arrProviders);
                    }
                    // The set keeps each category once, even when both registered providers and
                    // alternate names use it.
                    _compatibleIpCamCategories = setCompatibleIpCamCategories.toArray(new String[0]);
                    Arrays.sort(_compatibleIpCamCategories, String.CASE_INSENSITIVE_ORDER);

                }
            }
        }
        return _arrSortedMakeModelsWithCompatibles;
    }

    /**
     * Returns the live map, not a copy, and null until getSortedMakeModelsWithCompatibles has run;
     * callers that may come first should trigger that build, as createCamera does.
     */
    public Map<String, String> getMapTypeToCompatibleType()
    {
        return _mapTypeToCompatibleType;
    }

    public String[] getCompatibleCameraCategories()
    {
        // Ensures the compatible build has run and then returns its category array.
        getSortedMakeModelsWithCompatibles();
        return _compatibleIpCamCategories;
    }

    public String[] getCompatibleCategoryMakeModels(String category)
    {
        getSortedMakeModelsWithCompatibles();

        // Returns null for a category that neither a provider nor a compatible alternate name
        // uses.
        String[] output = _compatibleCategorizedProviders.get(category);
        return output;
    }

    /**
     * Renders one HTML table row per entry of the combined sorted list. Registered models get six
     * cells marking capabilities; an alternate name gets one six-column cell naming the model that
     * serves it.
     */
    public String getIpCamMakeModelDescriptionsWithCapabilities()
    {
        // Using the combined list also triggers the compatible build, so _mapTypeToCompatibleType
        // is ready before it is read below.
        String[] arrMakeModels = getSortedMakeModelsWithCompatibles();

        StringBuilder buf = new StringBuilder();

        String strName;
        for(String item : arrMakeModels)
        {
            buf.append("<tr>");
            strName = item;
            // Only registered make-models have a provider; an alternate name returns null here
            // unless it equals a registered make-model.
            CameraProviderInterface provider = getSingleton().getProvider(item);
            // Category names are compared exactly, leading space included. A model " ABC" under
            // category " Unknown Brand" is shown as "(Unknown Brand) ABC", with both parts
            // trimmed.
            if (provider != null && provider.getCategory().equals(" Unknown Brand")) {
                strName = "(" + provider.getCategory().trim() + ") " + item.trim();
            }
            buf.append("<td>" + strName.trim() + "</td>");
            // Every item without a provider came from the compatible map, so the lookup below
            // finds a target name.
            if (provider == null) {
                buf.append("<td colspan=6>compatible with '");
                String strCompatibleType = _mapTypeToCompatibleType.get(item);
                strName = strCompatibleType;
                // The target may itself be unregistered; then provider is null, and the target
                // name is written without a category prefix.
                provider = getSingleton().getProvider(strCompatibleType);
                if (provider != null && provider.getCategory().equals(" Unknown Brand")) {
                    strName = "(" + provider.getCategory().trim() + ") " + strName.trim();
                }
                buf.append(strName.trim());
                buf.append("'</td>");
            } else {
                // Writes six cells, matching the colspan of the compatible rows. Capability 8
                // gives the PTZ cell, 4 Presets, 512 Relay, 4096 Listen and 16384 Talk. A missing
                // capability gives a non-breaking-space cell, so the columns stay aligned.
                if ( provider.hasCapability(8) ) buf.append("<td>PTZ</td>"); else buf.append("<td>&nbsp;</td>");
                if ( provider.hasCapability(4) ) buf.append("<td>Presets</td>"); else buf.append("<td>&nbsp;</td>");
                if ( provider.hasCapability(512) ) buf.append("<td>Relay</td>"); else buf.append("<td>&nbsp;</td>");
                if ( provider.hasCapability(4096) ) buf.append("<td>Listen</td>"); else buf.append("<td>&nbsp;</td>");
                if ( provider.hasCapability(16384) ) buf.append("<td>Talk</td>"); else buf.append("<td>&nbsp;</td>");
                // The DVR cell needs both capability 16 and isDvr(); either one alone leaves the
                // cell blank.
                if ( provider.hasCapability(16) && provider.isDvr() ) buf.append("<td>DVR</td>"); else buf.append("<td>&nbsp;</td>");
                buf.append("</tr>\n");
            }
        }

        String strTemp = buf.toString();
        return strTemp;
    }


    /**
     * Lazily creates the one shared factory with double-checked locking on the class object. Most
     * calls return after the single volatile read, without locking.
     */
    public static CameraFactory getSingleton()
    {
        if (null == g_singleton) {
            synchronized (CameraFactory.class) {
                // Rechecked under the lock so that only one thread runs the costly constructor. If
                // the constructor throws, the field stays null and a later call tries again.
                if (null == g_singleton) {
                    g_singleton = new CameraFactory();
                }
            }
        }
        return g_singleton;
    }

}
